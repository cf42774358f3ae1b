// Stand-in for the game's API type com.fs.starfarer.api.combat.ShipAPI: only the members the mod calls.
package com.fs.starfarer.api.combat;

public interface ShipAPI {
}
