/* Stand-in for the game's UI API (com.fs.starfarer.api.ui.TooltipMakerAPI implementation): a panel that stacks added elements top-down, tracking heightSoFar and the last added component; a table is a panel of one label per row; tooltips and drawing do nothing; not part of the game's API. */
package com.fs.starfarer.api.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Each added element is placed by inTL at heightSoFar plus pad inside this panel, then heightSoFar
 * grows by pad plus its height; unlike the game, section headings here ignore bgColor.
 */
public class BaseTooltip extends BasePanel implements TooltipMakerAPI {
    private final ScrollPanelAPI scroller;
    private float heightSoFar;
    private UIComponentAPI prev;
    private List<Object> tableColumns = new ArrayList<>();
    private final List<Object[]> tableRows = new ArrayList<>();

    public BaseTooltip(float width, float height, boolean withScroller) {
        super(width, height, null);
        this.scroller = withScroller ? new BaseScrollPanel(width, height) : null;
    }

    /** Adds a component below the previous one, after pad. */
    protected <T extends UIComponentAPI> T stack(T component, float pad) {
        addComponent(component);
        component.getPosition().inTL(0f, heightSoFar + pad);
        heightSoFar += pad + component.getPosition().getHeight();
        prev = component;
        return component;
    }

    public void setParaFont(String font) { }
    public void setAreaCheckboxFont(String font) { }

    public LabelAPI addPara(String text, float pad) { return addPara(text, null, pad); }

    public LabelAPI addPara(String text, Color color, float pad) {
        return stack(new BaseLabel(text, color, getPosition().getWidth()), pad);
    }

    /**
     * Unlike the game, which draws the listed substrings in highlightColor, this stub ignores
     * highlightColor and highlights.
     */
    public LabelAPI addPara(String text, float pad, Color highlightColor, String... highlights) {
        return addPara(text, null, pad);
    }

    public LabelAPI addSectionHeading(String text, Alignment align, float pad) {
        return addSectionHeading(text, null, null, align, pad);
    }

    public LabelAPI addSectionHeading(String text, Color textColor, Color bgColor, Alignment align, float pad) {
        BaseLabel label = new BaseLabel(text, textColor, getPosition().getWidth());
        label.setAlignment(align);
        return stack(label, pad);
    }

    public UIComponentAPI addSpacer(float height) {
        return stack(new BaseComponent(getPosition().getWidth(), height), 0f);
    }

    /**
     * spriteName is ignored: a blank component of the given size is stacked, where the game shows
     * the sprite.
     */
    public UIComponentAPI addImage(String spriteName, float width, float height, float pad) {
        return stack(new BaseComponent(width, height), pad);
    }

    public UIComponentAPI addCustom(UIComponentAPI component, float pad) {
        return stack(component, pad);
    }

    public ButtonAPI addAreaCheckbox(String text, Object data, Color base, Color bg, Color bright,
                                     float width, float height, float pad, boolean leftAlign) {
        return stack(new BaseButton(text, data, width, height), pad);
    }

    public UIPanelAPI beginTable(Color base, Color dark, Color bright, float itemHeight, Object... columns) {
        tableColumns = new ArrayList<>(java.util.Arrays.asList(columns));
        tableRows.clear();
        return this;
    }

    public Object addRow(Object... data) {
        tableRows.add(data);
        return data;
    }

    public UIComponentAPI addTable(String emptyText, int andMore, float pad) {
        float rowHeight = BaseLabel.LINE_HEIGHT;
        BasePanel table = new BasePanel(getPosition().getWidth(), rowHeight * (tableRows.size() + 1), null);
        // One label per row, below the header line, holding the row's text cells joined by " / ".
        for (int i = 0; i < tableRows.size(); i++) {
            List<String> cells = new ArrayList<>();
            for (Object cell : tableRows.get(i)) if (cell instanceof String) cells.add((String) cell);
            table.addComponent(new BaseLabel(String.join(" / ", cells), null, getPosition().getWidth())).inTL(0f, rowHeight * (i + 1));
        }
        tableRows.clear();
        return stack(table, pad);
    }

    public UIComponentAPI getPrev() { return prev; }

    public void addTooltipTo(TooltipCreator creator, UIComponentAPI target, TooltipLocation location) { }

    public ScrollPanelAPI getExternalScroller() { return scroller; }

    public float getHeightSoFar() { return heightSoFar; }
    public void setHeightSoFar(float height) { this.heightSoFar = height; }
}
