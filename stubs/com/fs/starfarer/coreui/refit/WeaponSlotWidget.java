// Stand-in for the game's refit screen class com.fs.starfarer.coreui.refit.WeaponSlotWidget: only the members the mod finds by reflection.
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.ui.BaseComponent;

/** One weapon slot on the ship display; its button panel knows the slot. */
public class WeaponSlotWidget extends BaseComponent {
    private final ButtonPanel buttonPanel;
    private final GlowFader glowFader = new GlowFader();

    public WeaponSlotWidget(WeaponSlotAPI slot, float width, float height) {
        super(width, height);
        buttonPanel = new ButtonPanel(slot);
    }

    public ButtonPanel getButtonPanel() { return buttonPanel; }
    public GlowFader getGlowFader() { return glowFader; }
    public float getGlowAmount() { return glowFader.isFadedIn() ? 1f : 0f; }

    public static class ButtonPanel {
        private final WeaponSlotAPI slot;

        ButtonPanel(WeaponSlotAPI slot) { this.slot = slot; }

        public WeaponSlotAPI getSlot() { return slot; }
    }
}
