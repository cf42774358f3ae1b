/* Stand-in for the game's UI API (com.fs.starfarer.api.ui.ScrollPanelAPI implementation): holds the vertical scroll offset; not part of the game's API. */
package com.fs.starfarer.api.ui;

public class BaseScrollPanel extends BaseComponent implements ScrollPanelAPI {
    private float yOffset;

    public BaseScrollPanel(float width, float height) { super(width, height); }

    public float getYOffset() { return yOffset; }
    public void setYOffset(float offset) { this.yOffset = offset; }
}
