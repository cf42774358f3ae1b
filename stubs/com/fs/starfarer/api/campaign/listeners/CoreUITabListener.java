// Stand-in for the game's API type com.fs.starfarer.api.campaign.listeners.CoreUITabListener: only the members the mod calls.
package com.fs.starfarer.api.campaign.listeners;

import com.fs.starfarer.api.campaign.CoreUITabId;

public interface CoreUITabListener {
    void reportAboutToOpenCoreTab(CoreUITabId id, Object param);
}
