// Stand-in for the game's API type com.fs.starfarer.api.combat.ShipAPI: only the members the mod calls.
package com.fs.starfarer.api.combat;

public interface ShipAPI {
    enum HullSize { DEFAULT, FIGHTER, FRIGATE, DESTROYER, CRUISER, CAPITAL_SHIP }
    ShipHullSpecAPI getHullSpec();
    MutableShipStatsAPI getMutableStats();
    boolean isFighter();
    java.util.List<WeaponAPI> getAllWeapons();
    ShipVariantAPI getVariant();
    boolean isFrigate();
    com.fs.starfarer.api.fleet.FleetMemberAPI getFleetMember();
}
