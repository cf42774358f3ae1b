// Stand-in for the game's refit screen class com.fs.starfarer.coreui.refit.ShipDisplay: only the members the mod finds by reflection.
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.ui.BasePanel;

/** Shows the ship being refitted, with one slot widget per fitted weapon. */
public class ShipDisplay extends BasePanel {
    private final ShipAPI ship;

    public ShipDisplay(float width, float height, ShipAPI ship) {
        super(width, height, null);
        this.ship = ship;
        if (ship == null) return;
        int i = 0;
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            addComponent(new WeaponSlotWidget(weapon.getSlot(), 40f, 40f)).inTL(10f + (i % 8) * 50f, 10f + (i / 8) * 50f);
            i++;
        }
    }
}
