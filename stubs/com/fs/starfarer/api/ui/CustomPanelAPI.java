/* Stand-in for the game's UI API (com.fs.starfarer.api.ui.CustomPanelAPI): only the members the mod calls. */
package com.fs.starfarer.api.ui;

import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;

public interface CustomPanelAPI extends UIPanelAPI {
    CustomUIPanelPlugin getPlugin();
    TooltipMakerAPI createUIElement(float width, float height, boolean withScroller);
    PositionAPI addUIElement(TooltipMakerAPI element);
}
