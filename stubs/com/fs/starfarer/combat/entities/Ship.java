// Stand-in for the game's ship class com.fs.starfarer.combat.entities.Ship: the ShipAPI that the refit screen holds (the mod finds it by walking com.fs.* objects).
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.List;

public class Ship implements ShipAPI {
    private final ShipHullSpecAPI hullSpec;
    private final MutableShipStatsAPI stats;
    private final List<WeaponAPI> weapons;
    private final ShipVariantAPI variant;
    private final FleetMemberAPI fleetMember;

    public Ship(ShipHullSpecAPI hullSpec, MutableShipStatsAPI stats, List<WeaponAPI> weapons) { this(hullSpec, stats, weapons, null, null); }

    /** A ship with its variant (fitted wings) and the fleet member it belongs to. */
    public Ship(ShipHullSpecAPI hullSpec, MutableShipStatsAPI stats, List<WeaponAPI> weapons, ShipVariantAPI variant, FleetMemberAPI fleetMember) {
        this.hullSpec = hullSpec;
        this.stats = stats;
        this.weapons = weapons;
        this.variant = variant;
        this.fleetMember = fleetMember;
    }

    public ShipHullSpecAPI getHullSpec() { return hullSpec; }
    public MutableShipStatsAPI getMutableStats() { return stats; }
    public boolean isFighter() { return hullSpec.getHullSize() == HullSize.FIGHTER; }
    public List<WeaponAPI> getAllWeapons() { return weapons; }
    public ShipVariantAPI getVariant() { return variant; }
    public boolean isFrigate() { return hullSpec.getHullSize() == HullSize.FRIGATE; }
    public FleetMemberAPI getFleetMember() { return fleetMember; }
}
