// Stand-in for the game's API type com.fs.starfarer.api.combat.DynamicStatsAPI: only the members the mod calls.
package com.fs.starfarer.api.combat;

public interface DynamicStatsAPI {
    StatBonus getMod(String id);
}
