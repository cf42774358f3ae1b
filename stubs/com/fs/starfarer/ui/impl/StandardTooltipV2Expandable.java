/* Stand-in for the game's internal UI type com.fs.starfarer.ui.impl.StandardTooltipV2Expandable: only the members the mod calls; a tooltip whose content createImpl builds. */
package com.fs.starfarer.ui.impl;

import com.fs.starfarer.api.ui.BaseTooltip;

public abstract class StandardTooltipV2Expandable extends BaseTooltip {
    public StandardTooltipV2Expandable(float width, boolean p1, boolean p2) {
        super(width, 0f, false);
    }

    protected abstract void createImpl(boolean expanded);
}
