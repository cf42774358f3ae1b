/* Stand-in for the game's UI API (com.fs.starfarer.api.campaign.CustomUIPanelPlugin): the callbacks the mod overrides. */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.input.InputEventAPI;

import java.util.List;

public interface CustomUIPanelPlugin {
    void renderBelow(float alphaMult);
    void render(float alphaMult);
    void advance(float amount);
    void processInput(List<InputEventAPI> events);
    void buttonPressed(Object buttonId);
}
