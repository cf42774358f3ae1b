// Stand-in for the game's refit screen class com.fs.starfarer.coreui.refit.WeaponPickerDialog: only the members the mod finds by reflection.
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;

import java.util.List;

/** Picks a weapon for one slot; other is the weapon in the slot now. */
public class WeaponPickerDialog extends PickerDialog<WeaponSpecAPI> {
    private float width;
    private float height;
    private final WeaponSlotAPI slot;
    private final WeaponSpecAPI other;
    private WeaponSpecAPI picked;

    public WeaponPickerDialog(UIPanelAPI dialogParent, WeaponSlotAPI slot, WeaponSpecAPI other, List<WeaponSpecAPI> specs,
                              float width, float height) {
        super(dialogParent, specs, width, height, "BALLISTIC", "ENERGY", "MISSILE", "CARGO", "MARKET", "BLACK_MARKET");
        this.width = width;
        this.height = height;
        this.slot = slot;
        this.other = other;
    }

    protected String kindOf(WeaponSpecAPI spec) { return kindWithStock(spec.getType().name(), spec.getWeaponId()); }
    protected Object tooltipFor(WeaponSpecAPI spec) { return new PickerItem.WeaponTooltip(spec); }

    public WeaponSpecAPI getPickedWeaponSpec() { return picked; }
    public WeaponSpecAPI getOther() { return other; }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        getPosition().setSize(width, height);
    }
}
