// Stand-in for the game's refit screen class com.fs.starfarer.coreui.refit.PickerItem: only the members the mod finds by reflection.
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.ui.BaseComponent;

/** One entry of a picker list; its tooltip holds the spec it offers. */
public class PickerItem extends BaseComponent {
    private final Object tooltip;

    public PickerItem(Object tooltip, float width, float height) {
        super(width, height);
        this.tooltip = tooltip;
    }

    public Object getTooltip() { return tooltip; }

    public static class WeaponTooltip {
        private final WeaponSpecAPI spec;

        public WeaponTooltip(WeaponSpecAPI spec) { this.spec = spec; }
    }

    public static class WingTooltip {
        private final FighterWingSpecAPI spec;

        public WingTooltip(FighterWingSpecAPI spec) { this.spec = spec; }
    }
}
