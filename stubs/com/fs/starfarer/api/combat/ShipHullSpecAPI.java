// Stand-in for the game's API type com.fs.starfarer.api.combat.ShipHullSpecAPI: only the members the mod calls.
package com.fs.starfarer.api.combat;

public interface ShipHullSpecAPI extends com.fs.starfarer.api.loading.WithSourceMod {
    String getHullId();
    String getHullName();
    ShipAPI.HullSize getHullSize();
    String getDesignation();
    String getManufacturer();
    float getHitpoints();
    float getArmorRating();
    float getFluxCapacity();
    float getFluxDissipation();
    EngineSpecAPI getEngineSpec();
    ShieldSpecAPI getShieldSpec();
    boolean isPhase();
    float getMinCrew();
    float getMaxCrew();
    float getCargo();
    float getFuel();
    float getFuelPerLY();
    float getSuppliesPerMonth();
    interface EngineSpecAPI {
        float getMaxSpeed();
        float getAcceleration();
        float getDeceleration();
        float getMaxTurnRate();
        float getTurnAcceleration();
    }
    interface ShieldSpecAPI {
        float getArc();
        float getFluxPerDamageAbsorbed();
        float getUpkeepCost();
        float getPhaseCost();
        float getPhaseUpkeep();
    }
    enum ShipTypeHints { ALWAYS_PANIC, CIVILIAN, PLAY_FIGHTER_OVERLOAD_SOUNDS, NO_NEURAL_LINK, NO_AUTO_ESCORT, PHASE, HIDE_IN_CODEX, NEVER_DODGE_MISSILES, MISSILE_HARDPOINTS_ROTATE, UNBOARDABLE, CARRIER, COMBAT }
    java.util.Set<ShipTypeHints> getHints();
    java.util.Set<String> getTags();
}
