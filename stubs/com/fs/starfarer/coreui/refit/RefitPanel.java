// Stand-in for the game's refit screen class com.fs.starfarer.coreui.refit.RefitPanel: only the members the mod finds by reflection.
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.ui.BasePanel;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.coreui.CoreUI;

import java.util.List;

/** The refit panel: the ship display and the fighter bays of the ship being refitted. */
public class RefitPanel extends BasePanel {
    private final ShipDisplay shipDisplay;
    private final WingUIPickerField wingField;
    private final CoreUI coreUI;

    public RefitPanel(float width, float height, ShipAPI ship, List<FighterWingSpecAPI> wings, CoreUI coreUI) {
        super(width, height, null);
        this.coreUI = coreUI;
        shipDisplay = new ShipDisplay(width - 220f, height, ship);
        addComponent(shipDisplay).inTL(0f, 0f);
        wingField = new WingUIPickerField(200f, height, wings);
        addComponent(wingField).inTL(width - 210f, 0f);
    }

    public UIComponentAPI getShipDisplay() { return shipDisplay; }
    public CoreUI getCoreUI() { return coreUI; }
}
