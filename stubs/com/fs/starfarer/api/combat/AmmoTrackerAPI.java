// Stand-in for the game's API type com.fs.starfarer.api.combat.AmmoTrackerAPI: only the members the mod calls.
package com.fs.starfarer.api.combat;

public interface AmmoTrackerAPI {
    float getReloadSize();
}
