// Stand-in for the game's API type com.fs.starfarer.api.ModSpecAPI: only the members the mod calls.
package com.fs.starfarer.api;

public interface ModSpecAPI {
    String getId();
    String getName();
}
