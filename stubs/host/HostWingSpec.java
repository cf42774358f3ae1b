// The host example's fighter-wing spec (FighterWingSpecAPI), built from a row of specs.csv; getters the rows do not fill return zero, null or empty.
package host;

import com.fs.starfarer.api.ModSpecAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.FormationType;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.loading.WingRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HostWingSpec implements FighterWingSpecAPI {
    private final String id;
    private final String name;
    private final ModSpecAPI sourceMod;
    private final int numFighters;
    private final WingRole role;
    private final float opCost;
    private final float range;
    private final ShipVariantAPI variant;

    /** The fighter: its hull (name, maker, hitpoints, armor, top speed) and one weapon slot per weapon it carries. */
    public HostWingSpec(String id, String name, ModSpecAPI sourceMod, int numFighters, String role, float opCost, float range,
                        String hullName, String manufacturer, float hitpoints, float armor, float speed, List<WeaponSpecAPI> weapons) {
        this.id = id;
        this.name = name;
        this.sourceMod = sourceMod;
        this.numFighters = numFighters;
        this.role = WingRole.valueOf(role);
        this.opCost = opCost;
        this.range = range;
        ShipHullSpecAPI hull = DetailScene.proxy(ShipHullSpecAPI.class, Map.of("getHullName", hullName, "getHullSize", ShipAPI.HullSize.FIGHTER,
                "getManufacturer", manufacturer, "getHitpoints", hitpoints, "getArmorRating", armor,
                "getEngineSpec", DetailScene.proxy(ShipHullSpecAPI.EngineSpecAPI.class, Map.of("getMaxSpeed", speed))));
        List<String> slots = new ArrayList<>();
        for (int i = 0; i < weapons.size(); i++) slots.add("WS " + (i + 1));
        this.variant = new ShipVariantAPI() {
            public ShipHullSpecAPI getHullSpec() { return hull; }
            public List<String> getFittedWeaponSlots() { return slots; }
            public WeaponSpecAPI getWeaponSpec(String slotId) { return slots.contains(slotId) ? weapons.get(slots.indexOf(slotId)) : null; }
            // Always null, even for a fitted slot id, unlike the game, which returns the hull's
            // slot.
            public WeaponSlotAPI getSlot(String slotId) { return null; }
            public List<String> getWings() { return List.of(); }
        };
    }

    public String getId() { return id; }
    public String getWingName() { return name; }
    public ShipVariantAPI getVariant() { return variant; }
    public WingRole getRole() { return role; }
    /**
     * Every wing gets the V formation, whatever its row says, where the game reads each wing's
     * formation from its data.
     */
    public FormationType getFormation() { return FormationType.V; }
    public int getNumFighters() { return numFighters; }
    /**
     * The stats argument is ignored, so the cost is always the row's figure, where the game
     * applies the ship's modifiers.
     */
    public float getOpCost(MutableShipStatsAPI stats) { return opCost; }
    public float getRefitTime() { return 0f; }
    public float getRange() { return range; }
    public float getAttackRange() { return 0f; }
    public float getAttackOffset() { return 0f; }
    public int getTier() { return 0; }
    public Set<String> getTags() { return Set.of(); }
    public ModSpecAPI getSourceMod() { return sourceMod; }
    public String toString() { return id; }
}
