/* Stand-in for the game's UI API (com.fs.starfarer.api.ui.ScrollPanelAPI): only the members the mod calls. */
package com.fs.starfarer.api.ui;

public interface ScrollPanelAPI extends UIComponentAPI {
    float getYOffset();
    void setYOffset(float offset);
}
