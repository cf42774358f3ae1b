// Stand-in for the game's API type com.fs.starfarer.api.loading.MissileSpecAPI: only the members the mod calls.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import org.json.JSONObject;

public interface MissileSpecAPI {
    ShipHullSpecAPI getHullSpec();
    float getLaunchSpeed();
    float getImpactStrength();
    float getArmingTime();
    float getMissileArmingTime();
    float getMaxFlightTime();
    float getExplosionRadius();
    float getHitpoints();
    String getOnHitClassName();
    Object getOnHitEffect();
    String getOnFireClassName();
    Object getOnFireEffect();
    Object getBehaviorSpec();
    JSONObject getBehaviorJSON();
}
