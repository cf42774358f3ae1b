// Stand-in for the game's refit screen class com.fs.starfarer.coreui.refit.GlowFader: only the members the mod finds by reflection.
package com.fs.starfarer.coreui.refit;

/** Glow of a slot or bay: lit by fadeIn, as when the player picks it; the fade is instant here. */
public class GlowFader {
    private boolean fadedIn;

    public void fadeIn() { fadedIn = true; }
    public boolean isFadingIn() { return false; }
    public boolean isFadedIn() { return fadedIn; }
}
