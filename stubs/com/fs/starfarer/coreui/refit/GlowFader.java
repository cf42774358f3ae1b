// Stand-in for the game's refit screen class com.fs.starfarer.coreui.refit.GlowFader: only the members the mod finds by reflection.
package com.fs.starfarer.coreui.refit;

/** Hover glow of a slot or bay; without mouse input here it stays faded out. */
public class GlowFader {
    private boolean fadingIn;
    private boolean fadedIn;

    public boolean isFadingIn() { return fadingIn; }
    public boolean isFadedIn() { return fadedIn; }
}
