// Stand-in for the game's API type com.fs.starfarer.api.loading.BeamWeaponSpecAPI: only the members the mod calls.
package com.fs.starfarer.api.loading;

public interface BeamWeaponSpecAPI {
    String getEffectClassName();
    Object getBeamEffect();
}
