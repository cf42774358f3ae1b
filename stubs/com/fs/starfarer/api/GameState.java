// Stand-in for the game's API type com.fs.starfarer.api.GameState: only the members the mod calls.
package com.fs.starfarer.api;

public enum GameState { TITLE, CAMPAIGN, COMBAT }
