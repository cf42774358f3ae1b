// Stand-in for the game's API type com.fs.starfarer.api.campaign.OptionPanelAPI: only the members the mod calls.
package com.fs.starfarer.api.campaign;

import java.util.List;

public interface OptionPanelAPI {
    List<Object> getSavedOptionList();
}
