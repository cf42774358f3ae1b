/* Stand-in for the game's UI API (com.fs.starfarer.api.ui.PositionAPI): only the members the mod calls; placement methods return the position so calls can be chained. */
package com.fs.starfarer.api.ui;

public interface PositionAPI {
    float getX();
    float getY();
    float getWidth();
    float getHeight();
    float getCenterX();
    float getCenterY();

    PositionAPI setSize(float width, float height);
    PositionAPI setLocation(float x, float y);
    void setXAlignOffset(float offset);
    void setYAlignOffset(float offset);

    /** Places the component at the given offset from its parent's top-left corner. */
    PositionAPI inTL(float xPad, float yPad);
    /** Places the component at the given offset from its parent's bottom-left corner. */
    PositionAPI inBL(float xPad, float yPad);
    /** Places the component above the other one, left edges aligned. */
    PositionAPI aboveLeft(UIComponentAPI other, float pad);
    /** Places the component below the other one, left edges aligned. */
    PositionAPI belowLeft(UIComponentAPI other, float pad);
}
