// Stand-in for the game's API type com.fs.starfarer.api.combat.WeaponAPI: only the members the mod calls.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

public interface WeaponAPI {
    enum WeaponSize { SMALL, MEDIUM, LARGE }

    enum WeaponType { BALLISTIC, ENERGY, MISSILE, UNIVERSAL, HYBRID, SYNERGY, COMPOSITE, BUILT_IN, DECORATIVE, SYSTEM, LAUNCH_BAY, STATION_MODULE }

    enum AIHints { PD, PD_ONLY, PD_ALSO, ANTI_FTR, STRIKE, USE_VS_FRIGATES, DO_NOT_AIM, GUIDED_POOR, HEATSEEKER }

    interface DerivedWeaponStatsAPI {
        float getDamagePerShot();
        float getDps();
        float getBurstDamage();
        float getBurstFireDuration();
        float getSustainedDps();
        float getFluxPerSecond();
        float getSustainedFluxPerSecond();
        float getFluxPerDam();
    }

    WeaponSpecAPI getSpec();
    DamageAPI getDamage();
    float getRange();
    float getAmmoPerSecond();
    float getFluxCostToFire();
    AmmoTrackerAPI getAmmoTracker();
    int getMaxAmmo();
    int getAmmo();
    ShipAPI getShip();
    WeaponSlotAPI getSlot();
    float getMaxHealth();
    WeaponSize getSize();
    WeaponType getType();
    float getProjectileSpeed();
    boolean isBeam();
    float getCooldown();
    Object getEffectPlugin();
}
