/* Stand-in for the game's UI API (com.fs.starfarer.api.ui.CustomPanelAPI implementation): a component with an ordered child list (last is drawn on top) and an optional plugin; not part of the game's API. */
package com.fs.starfarer.api.ui;

import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;

import java.util.ArrayList;
import java.util.List;

public class BasePanel extends BaseComponent implements CustomPanelAPI {
    private final List<UIComponentAPI> children = new ArrayList<>();
    private final CustomUIPanelPlugin plugin;

    public BasePanel(float width, float height, CustomUIPanelPlugin plugin) {
        super(width, height);
        this.plugin = plugin;
    }

    public PositionAPI addComponent(UIComponentAPI component) {
        children.remove(component);
        children.add(component);
        if (component instanceof BaseComponent) ((BaseComponent) component).setParent(this);
        return component.getPosition();
    }

    public void removeComponent(UIComponentAPI component) {
        if (children.remove(component) && component instanceof BaseComponent) {
            BaseComponent base = (BaseComponent) component;
            if (base.getParent() == this) base.setParent(null);
        }
    }

    public void bringComponentToTop(UIComponentAPI component) {
        if (children.remove(component)) children.add(component);
    }

    /** Read reflectively by the mod. */
    public List<UIComponentAPI> getChildrenCopy() { return new ArrayList<>(children); }

    public CustomUIPanelPlugin getPlugin() { return plugin; }

    public TooltipMakerAPI createUIElement(float width, float height, boolean withScroller) {
        return new BaseTooltip(width, height, withScroller);
    }

    public PositionAPI addUIElement(TooltipMakerAPI element) {
        return addComponent(element);
    }
}
