/* Stand-in for the game's UI API (com.fs.starfarer.api.ui.UIComponentAPI implementation): holds a position, an opacity, its parent and its hover tooltip; not part of the game's API. */
package com.fs.starfarer.api.ui;

public class BaseComponent implements UIComponentAPI {
    private final BasePosition position;
    private float opacity = 1f;
    private UIPanelAPI parent;
    private BaseTooltip hoverTooltip;

    public BaseComponent(float width, float height) {
        position = new BasePosition(this, width, height);
    }

    public PositionAPI getPosition() { return position; }
    public float getOpacity() { return opacity; }
    public void setOpacity(float opacity) { this.opacity = opacity; }

    /** Read reflectively by the mod. */
    public UIPanelAPI getParent() { return parent; }
    void setParent(UIPanelAPI parent) { this.parent = parent; }

    /** The tooltip that the game shows while the mouse is over this component. */
    public BaseTooltip getHoverTooltip() { return hoverTooltip; }
    public void setHoverTooltip(BaseTooltip tooltip) { hoverTooltip = tooltip; }
}
