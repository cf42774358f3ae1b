// Stand-in for the game's API type com.fs.starfarer.api.loading.ProjectileSpecAPI: only the members the mod calls.
package com.fs.starfarer.api.loading;

import org.json.JSONObject;

public interface ProjectileSpecAPI {
    String getOnHitClassName();
    Object getOnHitEffect();
    String getOnFireClassName();
    Object getOnFireEffect();
    Object getBehaviorSpec();
    JSONObject getBehaviorJSON();
}
