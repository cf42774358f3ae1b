// Stand-in for the game's refit screen class com.fs.starfarer.coreui.refit.WingUIPickerField: only the members the mod finds by reflection.
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.ui.BaseComponent;
import com.fs.starfarer.api.ui.BasePanel;

import java.util.List;

/** The fighter bays of the refit panel, one bay per installed wing. */
public class WingUIPickerField extends BasePanel {
    public WingUIPickerField(float width, float height, List<FighterWingSpecAPI> wings) {
        super(width, height, null);
        for (int i = 0; i < wings.size(); i++) addComponent(new Bay(wings.get(i), width, 40f)).inTL(0f, i * 45f);
    }

    public static class Bay extends BaseComponent {
        private final FighterWingSpecAPI wing;
        private final GlowFader glowFader = new GlowFader();

        Bay(FighterWingSpecAPI wing, float width, float height) {
            super(width, height);
            this.wing = wing;
        }

        public GlowFader getGlowFader() { return glowFader; }
    }
}
