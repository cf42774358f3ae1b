// Stand-in for the game's API type com.fs.starfarer.api.BaseModPlugin: only the members the mod calls.
package com.fs.starfarer.api;

public class BaseModPlugin {
    public void onApplicationLoad() throws Exception {
    }

    public void onGameLoad(boolean newGame) {
    }
}
