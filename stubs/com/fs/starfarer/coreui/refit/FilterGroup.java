// Stand-in for the game's refit screen class com.fs.starfarer.coreui.refit.FilterGroup: only the members the mod finds by reflection.
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.ui.BaseButton;
import com.fs.starfarer.api.ui.BasePanel;

import java.util.ArrayList;
import java.util.List;

/** A row of check buttons, one per kind; all start checked. */
public class FilterGroup extends BasePanel {
    private final List<BaseButton> buttons = new ArrayList<>();

    public FilterGroup(float width, float height, String... kinds) {
        super(width, height, null);
        float buttonWidth = width / kinds.length;
        for (int i = 0; i < kinds.length; i++) {
            BaseButton button = new BaseButton(kinds[i], kinds[i], buttonWidth - 4f, height);
            button.setChecked(true);
            buttons.add(button);
            addComponent(button).inTL(i * buttonWidth, 0f);
        }
    }

    public void setChecked(int index, boolean checked) { buttons.get(index).setChecked(checked); }
    public boolean isChecked(int index) { return buttons.get(index).isChecked(); }

    /**
     * An item of kind "TYPE" or "TYPE:PLACE;PLACE" (where the player can get it) is hidden while the
     * button of its type is unchecked, or while the buttons of all its places are.
     */
    boolean allows(String kind) {
        String[] parts = kind.split(":", 2);
        if (!checked(parts[0])) return false;
        if (parts.length == 1) return true;
        for (String place : parts[1].split(";")) if (checked(place)) return true;
        return false;
    }

    /** A kind without a button counts as checked. */
    private boolean checked(String kind) {
        for (BaseButton button : buttons) if (kind.equals(button.getCustomData())) return button.isChecked();
        return true;
    }
}
