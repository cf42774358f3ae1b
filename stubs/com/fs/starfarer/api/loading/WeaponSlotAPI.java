// Stand-in for the game's API type com.fs.starfarer.api.loading.WeaponSlotAPI: only the members the mod calls.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.WeaponAPI;

public interface WeaponSlotAPI {
    String getId();
    WeaponAPI.WeaponSize getSlotSize();
    WeaponAPI.WeaponType getWeaponType();
    float getAngle();
    float getArc();
    boolean isHardpoint();
}
