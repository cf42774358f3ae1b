// Stand-in for the game's API type com.fs.starfarer.api.combat.DamageAPI: only the members the mod calls.
package com.fs.starfarer.api.combat;

public interface DamageAPI {
    float getBaseDamage();
    float getDamage();
}
