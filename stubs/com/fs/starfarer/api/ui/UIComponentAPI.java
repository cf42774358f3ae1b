/* Stand-in for the game's UI API (com.fs.starfarer.api.ui.UIComponentAPI): only the members the mod calls; the parent is not exposed here (the mod reads it reflectively via getParent on implementations). */
package com.fs.starfarer.api.ui;

public interface UIComponentAPI {
    PositionAPI getPosition();
    float getOpacity();
    void setOpacity(float opacity);
}
