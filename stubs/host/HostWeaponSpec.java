// The host example's weapon spec (WeaponSpecAPI), built from a row of specs.csv; getters the rows do not fill return zero, null or empty.
// Its AI hints are the tags that name one (pd, strike), it uses ammo when the row gives some, and a non-beam weapon fires a projectile (a missile for a missile weapon).
package host;

import com.fs.starfarer.api.ModSpecAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.MissileSpecAPI;
import com.fs.starfarer.api.loading.ProjectileSpecAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HostWeaponSpec implements WeaponSpecAPI {
    private final String id;
    private final String name;
    private final String manufacturer;
    private final ModSpecAPI sourceMod;
    private final WeaponAPI.WeaponSize size;
    private final WeaponAPI.WeaponType type;
    private final float opCost;
    private final float range;
    private final DamageType damageType;
    private final Set<String> tags;
    private final float dps, damagePerShot, fluxPerSecond;
    private final int maxAmmo;
    private final String role;
    private final Set<WeaponAPI.AIHints> hints = EnumSet.noneOf(WeaponAPI.AIHints.class);
    private final Object projectile;

    public HostWeaponSpec(String id, String name, String manufacturer, ModSpecAPI sourceMod, String size, String type,
                          float opCost, float range, String damageType, Set<String> tags, float dps, float damagePerShot, float fluxPerSecond,
                          int maxAmmo, String role) {
        this.id = id;
        this.name = name;
        this.manufacturer = manufacturer;
        this.sourceMod = sourceMod;
        this.size = WeaponAPI.WeaponSize.valueOf(size);
        this.type = WeaponAPI.WeaponType.valueOf(type);
        this.opCost = opCost;
        this.range = range;
        this.damageType = DamageType.valueOf(damageType);
        this.tags = tags;
        this.dps = dps;
        this.damagePerShot = damagePerShot;
        this.fluxPerSecond = fluxPerSecond;
        this.maxAmmo = maxAmmo;
        this.role = role;
        for (WeaponAPI.AIHints hint : WeaponAPI.AIHints.values()) if (tags.contains(hint.name().toLowerCase())) hints.add(hint);
        Class<?> kind = this.type == WeaponAPI.WeaponType.MISSILE ? MissileSpecAPI.class : ProjectileSpecAPI.class;
        projectile = isBeam() ? null : DetailScene.proxy(kind, Map.of());
    }

    public String getWeaponId() { return id; }
    public String getWeaponName() { return name; }
    public String getManufacturer() { return manufacturer; }
    public ModSpecAPI getSourceMod() { return sourceMod; }
    public WeaponAPI.WeaponType getType() { return type; }
    public WeaponAPI.WeaponType getMountType() { return type; }
    public WeaponAPI.WeaponSize getSize() { return size; }
    /**
     * The stats argument is ignored, so the cost is always the row's figure, where the game
     * applies the ship's ordnance cost modifiers.
     */
    public float getOrdnancePointCost(MutableShipStatsAPI stats) { return opCost; }
    public float getMaxRange() { return range; }
    public DamageType getDamageType() { return damageType; }
    public boolean isBeam() { return tags.contains("beam"); }
    public Set<String> getTags() { return tags; }
    public boolean hasTag(String tag) { return tags.contains(tag); }
    /** Fires steadily: sustained figures equal the peak ones, and there is no burst. */
    public WeaponAPI.DerivedWeaponStatsAPI getDerivedStats() {
        return new WeaponAPI.DerivedWeaponStatsAPI() {
            public float getDamagePerShot() { return damagePerShot; }
            public float getDps() { return dps; }
            public float getBurstDamage() { return 0f; }
            public float getBurstFireDuration() { return 0f; }
            public float getSustainedDps() { return dps; }
            public float getFluxPerSecond() { return fluxPerSecond; }
            public float getSustainedFluxPerSecond() { return fluxPerSecond; }
            public float getFluxPerDam() { return dps > 0f ? fluxPerSecond / dps : 0f; }
        };
    }
    public Object getProjectileSpec() { return projectile; }
    public boolean isBurstBeam() { return false; }
    public int getBurstSize() { return 0; }
    public boolean isInterruptibleBurst() { return false; }
    public boolean usesAmmo() { return maxAmmo > 0; }
    public int getMaxAmmo() { return maxAmmo; }
    public float getAmmoPerSecond() { return 0f; }
    public float getReloadSize() { return 0f; }
    public float getChargeTime() { return 0f; }
    public float getBeamChargeupTime() { return 0f; }
    public float getBeamChargedownTime() { return 0f; }
    public float getTurnRate() { return 0f; }
    public float getMinSpread() { return 0f; }
    public float getMaxSpread() { return 0f; }
    public float getSpreadBuildup() { return 0f; }
    public float getSpreadPerShot() { return 0f; }
    public float getSpreadDecayRate() { return 0f; }
    public float getAutofireAccBonus() { return 0f; }
    public boolean isUnaffectedByProjectileSpeedBonuses() { return false; }
    public Set<WeaponAPI.AIHints> getAIHints() { return hints; }
    public String getAutofitCategory() { return null; }
    public List<String> getAutofitCategoriesInPriorityOrder() { return List.of(); }
    public String getPrimaryRoleStr() { return role; }
    public boolean isNoDPSInTooltip() { return false; }
    public String getCustomPrimary() { return null; }
    public String getCustomAncillary() { return null; }
    public String toString() { return id; }
}
