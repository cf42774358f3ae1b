/* Stand-in for the game's UI API (com.fs.starfarer.api.ui.LabelAPI): only the members the mod calls. */
package com.fs.starfarer.api.ui;

import java.awt.Color;

public interface LabelAPI extends UIComponentAPI {
    String getText();
    void setText(String text);
    void setColor(Color color);
    void setAlignment(Alignment alignment);
    /** Width the given text would take in this label's font. */
    float computeTextWidth(String text);
}
