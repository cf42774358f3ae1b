// Stand-in for the game's API type com.fs.starfarer.api.campaign.SectorAPI: only the members the mod calls.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;

import java.util.Map;

public interface SectorAPI {
    void addTransientScript(EveryFrameScript script);
    ListenerManagerAPI getListenerManager();
    CampaignUIAPI getCampaignUI();
    Map<String, Object> getPersistentData();
}
