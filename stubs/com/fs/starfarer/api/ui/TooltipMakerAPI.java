/* Stand-in for the game's UI API (com.fs.starfarer.api.ui.TooltipMakerAPI): only the members the mod calls; signatures derived from the mod's call sites. */
package com.fs.starfarer.api.ui;

import java.awt.Color;

public interface TooltipMakerAPI extends UIPanelAPI {
    enum TooltipLocation { ABOVE, BELOW, LEFT, RIGHT }

    interface TooltipCreator {
        boolean isTooltipExpandable(Object tooltipParam);
        float getTooltipWidth(Object tooltipParam);
        void createTooltip(TooltipMakerAPI tooltip, boolean expanded, Object tooltipParam);
    }

    void setParaFont(String font);
    void setAreaCheckboxFont(String font);

    LabelAPI addPara(String text, float pad);
    LabelAPI addPara(String text, Color color, float pad);
    /** Paragraph whose listed substrings are drawn in highlightColor. */
    LabelAPI addPara(String text, float pad, Color highlightColor, String... highlights);

    LabelAPI addSectionHeading(String text, Alignment align, float pad);
    LabelAPI addSectionHeading(String text, Color textColor, Color bgColor, Alignment align, float pad);

    UIComponentAPI addSpacer(float height);
    UIComponentAPI addImage(String spriteName, float width, float height, float pad);
    UIComponentAPI addCustom(UIComponentAPI component, float pad);

    ButtonAPI addAreaCheckbox(String text, Object data, Color base, Color bg, Color bright,
                              float width, float height, float pad, boolean leftAlign);

    /** Starts a table; columns alternate a header String and a Float width. */
    UIPanelAPI beginTable(Color base, Color dark, Color bright, float itemHeight, Object... columns);
    /** Adds a row to the table begun last; data repeats (Alignment, Color, String) per cell. */
    Object addRow(Object... data);
    UIComponentAPI addTable(String emptyText, int andMore, float pad);

    /** The component added last, or null. */
    UIComponentAPI getPrev();

    void addTooltipTo(TooltipCreator creator, UIComponentAPI target, TooltipLocation location);

    /** The scroller created by createUIElement(..., true), or null. */
    ScrollPanelAPI getExternalScroller();

    float getHeightSoFar(); // lets the mod's `tip.heightSoFar = v` compile
    void setHeightSoFar(float height);
}
