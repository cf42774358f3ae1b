// Stand-in for the game's API type com.fs.starfarer.api.SettingsAPI: only the members the mod calls.
package com.fs.starfarer.api;

public interface SettingsAPI {
}
