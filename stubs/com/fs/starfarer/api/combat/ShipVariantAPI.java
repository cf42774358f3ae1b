// Stand-in for the game's API type com.fs.starfarer.api.combat.ShipVariantAPI: only the members the mod calls.
package com.fs.starfarer.api.combat;

public interface ShipVariantAPI {
    ShipHullSpecAPI getHullSpec();
    java.util.List<String> getFittedWeaponSlots();
    com.fs.starfarer.api.loading.WeaponSpecAPI getWeaponSpec(String slotId);
    com.fs.starfarer.api.loading.WeaponSlotAPI getSlot(String slotId);
    java.util.List<String> getWings();
}
