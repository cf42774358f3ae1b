// Stand-in for the game's API type com.fs.starfarer.api.loading.WeaponSpecAPI: only the members the mod calls.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import java.util.List;
import java.util.Set;

public interface WeaponSpecAPI extends WithSourceMod {
    String getWeaponId();
    String getWeaponName();
    String getManufacturer();
    WeaponAPI.WeaponType getType();
    WeaponAPI.DerivedWeaponStatsAPI getDerivedStats();
    float getOrdnancePointCost(MutableShipStatsAPI stats);
    Object getProjectileSpec();
    boolean isBeam();
    boolean isBurstBeam();
    int getBurstSize();
    boolean isInterruptibleBurst();
    boolean usesAmmo();
    int getMaxAmmo();
    float getAmmoPerSecond();
    float getReloadSize();
    float getChargeTime();
    float getBeamChargeupTime();
    float getBeamChargedownTime();
    float getTurnRate();
    float getMinSpread();
    float getMaxSpread();
    float getSpreadBuildup();
    float getSpreadPerShot();
    float getSpreadDecayRate();
    float getAutofireAccBonus();
    boolean isUnaffectedByProjectileSpeedBonuses();
    Set<WeaponAPI.AIHints> getAIHints();
    Set<String> getTags();
    boolean hasTag(String tag);
    WeaponAPI.WeaponSize getSize();
    WeaponAPI.WeaponType getMountType();
    DamageType getDamageType();
    float getMaxRange();
    String getAutofitCategory();
    List<String> getAutofitCategoriesInPriorityOrder();
    String getPrimaryRoleStr();
    boolean isNoDPSInTooltip();
    String getCustomPrimary();
    String getCustomAncillary();
}
