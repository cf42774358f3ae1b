/* Stand-in for the game's UI API (com.fs.starfarer.api.ui.UIPanelAPI): only the members the mod calls; the children are not exposed here (the mod reads them reflectively via getChildrenCopy on implementations). */
package com.fs.starfarer.api.ui;

public interface UIPanelAPI extends UIComponentAPI {
    PositionAPI addComponent(UIComponentAPI component);
    void removeComponent(UIComponentAPI component);
    void bringComponentToTop(UIComponentAPI component);
}
