// Stand-in for the game's API type com.fs.starfarer.api.campaign.CampaignUIAPI: only the members the mod calls.
package com.fs.starfarer.api.campaign;

public interface CampaignUIAPI {
    CoreUITabId getCurrentCoreTab();
    InteractionDialogAPI getCurrentInteractionDialog();
}
