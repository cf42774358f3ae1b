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

    public Ship(ShipHullSpecAPI hullSpec, MutableShipStatsAPI stats, List<WeaponAPI> weapons) {
        this.hullSpec = hullSpec;
        this.stats = stats;
        this.weapons = weapons;
    }

    public ShipHullSpecAPI getHullSpec() { return hullSpec; }
    public MutableShipStatsAPI getMutableStats() { return stats; }
    public boolean isFighter() { return hullSpec.getHullSize() == HullSize.FIGHTER; }
    public List<WeaponAPI> getAllWeapons() { return weapons; }
    public ShipVariantAPI getVariant() { return null; }
    public boolean isFrigate() { return hullSpec.getHullSize() == HullSize.FRIGATE; }
    public FleetMemberAPI getFleetMember() { return null; }
}
