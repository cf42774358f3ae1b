// Stand-in for the game's API type com.fs.starfarer.api.combat.listeners.WeaponOPCostModifier: only the members the mod calls.
package com.fs.starfarer.api.combat.listeners;

public interface WeaponOPCostModifier {
}
