/* Stand-in for the game's UI API (com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin): every callback is an overridable no-op. */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.input.InputEventAPI;

import java.util.List;

public class BaseCustomUIPanelPlugin implements CustomUIPanelPlugin {
    public void renderBelow(float alphaMult) { }
    public void render(float alphaMult) { }
    public void advance(float amount) { }
    public void processInput(List<InputEventAPI> events) { }
    public void buttonPressed(Object buttonId) { }
}
