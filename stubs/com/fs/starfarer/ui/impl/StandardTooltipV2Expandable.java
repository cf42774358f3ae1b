/* Stand-in for the game's internal UI type com.fs.starfarer.ui.impl.StandardTooltipV2Expandable: only the members the mod calls; a tooltip whose content createImpl builds; registering it on a component builds the content and sets it as the component's hover tooltip (the side is not kept). */
package com.fs.starfarer.ui.impl;

import com.fs.starfarer.api.ui.BaseComponent;
import com.fs.starfarer.api.ui.BaseTooltip;
import com.fs.starfarer.api.ui.UIComponentAPI;

public abstract class StandardTooltipV2Expandable extends BaseTooltip {
    public StandardTooltipV2Expandable(float width, boolean p1, boolean p2) {
        super(width, 0f, false);
    }

    protected abstract void createImpl(boolean expanded);

    public static void addTooltipLeft(UIComponentAPI target, StandardTooltipV2Expandable tooltip) { register(target, tooltip); }
    public static void addTooltipRight(UIComponentAPI target, StandardTooltipV2Expandable tooltip) { register(target, tooltip); }
    public static void addTooltipAbove(UIComponentAPI target, StandardTooltipV2Expandable tooltip) { register(target, tooltip); }
    public static void addTooltipBelow(UIComponentAPI target, StandardTooltipV2Expandable tooltip) { register(target, tooltip); }

    private static void register(UIComponentAPI target, StandardTooltipV2Expandable tooltip) {
        tooltip.createImpl(false);
        ((BaseComponent) target).setHoverTooltip(tooltip);
    }
}
