// Stand-in for the game's API type com.fs.starfarer.api.Global: only the members the mod calls, plus setters with which the host example plays the game's part.
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import org.apache.log4j.Logger;

public class Global {
    private static SettingsAPI settings;
    private static SectorAPI sector;
    private static CombatEngineAPI combatEngine;
    private static GameState currentState = GameState.TITLE;

    public static SettingsAPI getSettings() { return settings; }
    public static SectorAPI getSector() { return sector; }
    public static CombatEngineAPI getCombatEngine() { return combatEngine; }
    public static GameState getCurrentState() { return currentState; }
    public static Logger getLogger(Class<?> type) { return Logger.getLogger(type); }

    public static void setSettings(SettingsAPI value) { settings = value; }
    public static void setSector(SectorAPI value) { sector = value; }
    public static void setCurrentState(GameState value) { currentState = value; }
}
