/* Stand-in for the game's UI API (com.fs.starfarer.api.ui.ButtonAPI): only the members the mod calls. */
package com.fs.starfarer.api.ui;

public interface ButtonAPI extends UIComponentAPI {
    boolean isChecked();
    void setChecked(boolean checked);
    boolean isEnabled();
    void setEnabled(boolean enabled);
    Object getCustomData();
    void setCustomData(Object data);
    String getText();
    float getHighlightBrightness(); // lets the mod's `button.highlightBrightness = v` compile
    void setHighlightBrightness(float brightness);
}
