// Stand-in for the game's API type com.fs.starfarer.api.loading.HullModSpecAPI: only the members the mod calls.
package com.fs.starfarer.api.loading;

import java.util.Set;

public interface HullModSpecAPI extends WithSourceMod {
    String getId();
    String getDisplayName();
    boolean isHidden();
    String getManufacturer();
    Set<String> getTags();
    Set<String> getUiTags();
}
