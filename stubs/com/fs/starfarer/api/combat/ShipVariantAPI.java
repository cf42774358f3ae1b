// Stand-in for the game's API type com.fs.starfarer.api.combat.ShipVariantAPI: only the members the mod calls.
package com.fs.starfarer.api.combat;

public interface ShipVariantAPI {
}
