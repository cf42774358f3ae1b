// Stand-in for the game's API type com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI: only the members the mod calls.
package com.fs.starfarer.api.campaign.listeners;

public interface ListenerManagerAPI {
    void addListener(Object listener, boolean isTransient);
}
