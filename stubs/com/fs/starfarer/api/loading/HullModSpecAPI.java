// Stand-in for the game's API type com.fs.starfarer.api.loading.HullModSpecAPI: only the members the mod calls.
package com.fs.starfarer.api.loading;

public interface HullModSpecAPI {
}
