/* Stand-in for the game's UI API (com.fs.starfarer.api.ui.PositionAPI implementation): a plain rectangle whose placement methods change x/y/width/height directly and are kept, so recompute places it again; not part of the game's API. */
package com.fs.starfarer.api.ui;

public class BasePosition implements PositionAPI {
    private final UIComponentAPI owner;
    private float x, y, width, height;
    private float xAlignOffset, yAlignOffset;
    /** The last placement relative to the parent or a sibling; null after setLocation. */
    private Runnable anchor;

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
        anchor = null;
        return moveTo(x, y);
    }

    private PositionAPI moveTo(float x, float y) {
        float dx = x - this.x, dy = y - this.y;
        this.x = x;
        this.y = y;
        // A panel's children move with it, so they keep their place inside it.
        if (owner instanceof BasePanel) {
            for (UIComponentAPI child : ((BasePanel) owner).getChildrenCopy()) {
                BasePosition p = (BasePosition) child.getPosition();
                p.moveTo(p.getX() + dx, p.getY() + dy);
            }
        }
        return this;
    }

    /** Called reflectively by the mod right after placing: shifts the component by these fractions of its size (-0.5f, -0.5f centres it on the placed point). */
    public PositionAPI setAlignThis(float xFraction, float yFraction) {
        Runnable placed = anchor;
        if (placed == null) return moveTo(x + xFraction * width, y + yFraction * height);
        return place(() -> { placed.run(); moveTo(x + xFraction * width, y + yFraction * height); });
    }

    private PositionAPI place(Runnable placement) {
        anchor = placement;
        placement.run();
        return this;
    }

    public void setXAlignOffset(float offset) { x += offset - xAlignOffset; xAlignOffset = offset; }
    public void setYAlignOffset(float offset) { y += offset - yAlignOffset; yAlignOffset = offset; }

    public PositionAPI inTL(float xPad, float yPad) {
        return place(() -> {
            UIPanelAPI p = parent();
            if (p == null) { moveTo(xPad, -yPad - height); return; }
            PositionAPI pp = p.getPosition();
            moveTo(pp.getX() + xPad, pp.getY() + pp.getHeight() - yPad - height);
        });
    }

    public PositionAPI inBL(float xPad, float yPad) {
        return place(() -> {
            UIPanelAPI p = parent();
            if (p == null) { moveTo(xPad, yPad); return; }
            PositionAPI pp = p.getPosition();
            moveTo(pp.getX() + xPad, pp.getY() + yPad);
        });
    }

    public PositionAPI aboveLeft(UIComponentAPI other, float pad) {
        PositionAPI o = other.getPosition();
        return place(() -> moveTo(o.getX(), o.getY() + o.getHeight() + pad));
    }

    public PositionAPI belowLeft(UIComponentAPI other, float pad) {
        PositionAPI o = other.getPosition();
        return place(() -> moveTo(o.getX(), o.getY() - pad - height));
    }

    /** Called reflectively by the mod after moving or resizing things: places the component again as last placed, then its children. */
    public void recompute() {
        if (anchor != null) anchor.run();
        if (owner instanceof BasePanel) {
            for (UIComponentAPI child : ((BasePanel) owner).getChildrenCopy()) ((BasePosition) child.getPosition()).recompute();
        }
    }
}
