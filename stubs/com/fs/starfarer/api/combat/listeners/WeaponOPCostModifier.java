// Stand-in for the game's API type com.fs.starfarer.api.combat.listeners.WeaponOPCostModifier: only the members the mod calls.
package com.fs.starfarer.api.combat.listeners;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

public interface WeaponOPCostModifier {
    int getWeaponOPCost(MutableShipStatsAPI stats, WeaponSpecAPI weapon, int currValue);
}
