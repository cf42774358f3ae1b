// Stand-in for the game's API type com.fs.starfarer.api.campaign.InteractionDialogAPI: only the members the mod calls.
package com.fs.starfarer.api.campaign;

public interface InteractionDialogAPI {
    OptionPanelAPI getOptionPanel();
}
