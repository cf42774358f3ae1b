// Stand-in for the game's API type com.fs.starfarer.api.loading.FighterWingSpecAPI: only the members the mod calls.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import java.util.Set;

public interface FighterWingSpecAPI extends WithSourceMod {
    String getId();
    String getWingName();
    ShipVariantAPI getVariant();
    WingRole getRole();
    FormationType getFormation();
    int getNumFighters();
    float getOpCost(MutableShipStatsAPI stats);
    float getRefitTime();
    float getRange();
    float getAttackRange();
    float getAttackOffset();
    int getTier();
    Set<String> getTags();
}
