// Stand-in for the game's refit screen class com.fs.starfarer.coreui.refit.FighterPickerDialog: only the members the mod finds by reflection.
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;

import java.util.List;

/** Picks a fighter wing for one bay; other is the wing in the bay now. */
public class FighterPickerDialog extends PickerDialog<FighterWingSpecAPI> {
    private float width;
    private float height;
    private final FighterWingSpecAPI other;
    private FighterWingSpecAPI picked;

    public FighterPickerDialog(UIPanelAPI dialogParent, FighterWingSpecAPI other, List<FighterWingSpecAPI> specs,
                               float width, float height) {
        super(dialogParent, specs, width, height, "FIGHTER", "BOMBER", "INTERCEPTOR", "CARGO", "MARKET", "BLACK_MARKET");
        this.width = width;
        this.height = height;
        this.other = other;
    }

    protected String kindOf(FighterWingSpecAPI spec) { return kindWithStock(spec.getRole().name(), spec.getId()); }
    protected Object tooltipFor(FighterWingSpecAPI spec) { return new PickerItem.WingTooltip(spec); }

    public FighterWingSpecAPI getPickedFighterSpec() { return picked; }
    public FighterWingSpecAPI getOther() { return other; }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        getPosition().setSize(width, height);
    }
}
