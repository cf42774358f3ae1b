/* Stand-in for the game's UI API (com.fs.starfarer.api.ui.LabelAPI implementation): holds text and colour (alignment is not drawn); text width is estimated at a fixed width per character; not part of the game's API. */
package com.fs.starfarer.api.ui;

import java.awt.Color;

public class BaseLabel extends BaseComponent implements LabelAPI {
    /** Placeholder glyph width used for text measurement. */
    public static final float CHAR_WIDTH = 7f;
    public static final float LINE_HEIGHT = 15f;

    private String text;
    private Color color;

    public BaseLabel(String text, Color color, float width) {
        super(width, LINE_HEIGHT);
        this.text = text == null ? "" : text;
        this.color = color;
    }

    public String getText() { return text; }
    public void setText(String text) { this.text = text == null ? "" : text; }
    public void setColor(Color color) { this.color = color; }
    public void setAlignment(Alignment alignment) { }
    public float computeTextWidth(String text) { return text == null ? 0f : text.length() * CHAR_WIDTH; }
}
