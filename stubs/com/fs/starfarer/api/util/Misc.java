/* Stand-in for the game's utility class (com.fs.starfarer.api.util.Misc): only the static helpers the mod calls; colours are fixed placeholders. */
package com.fs.starfarer.api.util;

import java.awt.Color;

public final class Misc {
    private Misc() { }

    public static Color getTextColor() { return new Color(220, 220, 220); }
    public static Color getGrayColor() { return new Color(128, 128, 128); }
    public static Color getHighlightColor() { return new Color(255, 200, 0); }
    public static Color getPositiveHighlightColor() { return new Color(100, 220, 100); }
    public static Color getNegativeHighlightColor() { return new Color(220, 80, 80); }
    public static Color getBasePlayerColor() { return new Color(100, 170, 200); }
    public static Color getDarkPlayerColor() { return new Color(30, 60, 80); }
    public static Color getBrightPlayerColor() { return new Color(150, 220, 250); }
}
