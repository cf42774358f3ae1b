/* Stand-in for the game's UI API (com.fs.starfarer.api.ui.PositionAPI implementation): a plain rectangle whose placement methods change x/y/width/height directly; not part of the game's API. */
package com.fs.starfarer.api.ui;

public class BasePosition implements PositionAPI {
    private final UIComponentAPI owner;
    private float x, y, width, height;
    private float xAlignOffset, yAlignOffset;

    public BasePosition(UIComponentAPI owner, float width, float height) {
        this.owner = owner;
        this.width = width;
        this.height = height;
    }

    private UIPanelAPI parent() {
        return owner instanceof BaseComponent ? ((BaseComponent) owner).getParent() : null;
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public float getCenterX() { return x + width / 2f; }
    public float getCenterY() { return y + height / 2f; }
    public float getXAlignOffset() { return xAlignOffset; }
    public float getYAlignOffset() { return yAlignOffset; }

    public PositionAPI setSize(float width, float height) { this.width = width; this.height = height; return this; }
    public PositionAPI setLocation(float x, float y) {
        float dx = x - this.x, dy = y - this.y;
        this.x = x;
        this.y = y;
        // A panel's children move with it, so they keep their place inside it.
        if (owner instanceof BasePanel) {
            for (UIComponentAPI child : ((BasePanel) owner).getChildrenCopy()) {
                PositionAPI p = child.getPosition();
                p.setLocation(p.getX() + dx, p.getY() + dy);
            }
        }
        return this;
    }

    /** Called reflectively by the mod right after placing: shifts the component by these fractions of its size (-0.5f, -0.5f centres it on the placed point). */
    public PositionAPI setAlignThis(float xFraction, float yFraction) {
        return setLocation(x + xFraction * width, y + yFraction * height);
    }

    public void setXAlignOffset(float offset) { x += offset - xAlignOffset; xAlignOffset = offset; }
    public void setYAlignOffset(float offset) { y += offset - yAlignOffset; yAlignOffset = offset; }

    public PositionAPI inTL(float xPad, float yPad) {
        UIPanelAPI p = parent();
        if (p == null) return setLocation(xPad, -yPad - height);
        PositionAPI pp = p.getPosition();
        return setLocation(pp.getX() + xPad, pp.getY() + pp.getHeight() - yPad - height);
    }

    public PositionAPI inBL(float xPad, float yPad) {
        UIPanelAPI p = parent();
        if (p == null) return setLocation(xPad, yPad);
        PositionAPI pp = p.getPosition();
        return setLocation(pp.getX() + xPad, pp.getY() + yPad);
    }

    public PositionAPI aboveLeft(UIComponentAPI other, float pad) {
        PositionAPI o = other.getPosition();
        return setLocation(o.getX(), o.getY() + o.getHeight() + pad);
    }

    public PositionAPI belowLeft(UIComponentAPI other, float pad) {
        PositionAPI o = other.getPosition();
        return setLocation(o.getX(), o.getY() - pad - height);
    }

    /** Called reflectively by the mod after moving things; nothing to recompute here. */
    public void recompute() { }
}
