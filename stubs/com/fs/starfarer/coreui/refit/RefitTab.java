// Stand-in for the game's refit screen class com.fs.starfarer.coreui.refit.RefitTab: only the members the mod finds by reflection.
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.ui.BasePanel;
import com.fs.starfarer.api.ui.UIComponentAPI;

/** The refit core tab: the fleet list on the left, the refit panel beside it. */
public class RefitTab extends BasePanel {
    private final RefitPanel refitPanel;
    private final BasePanel fleetList;

    public RefitTab(float width, float height, RefitPanel refitPanel) {
        super(width, height, null);
        this.refitPanel = refitPanel;
        fleetList = new BasePanel(200f, height, null);
        addComponent(fleetList).inTL(0f, 0f);
        addComponent(refitPanel).inTL(210f, 0f);
    }

    public RefitPanel getRefitPanel() { return refitPanel; }
    public UIComponentAPI getFleetList() { return fleetList; }
}
