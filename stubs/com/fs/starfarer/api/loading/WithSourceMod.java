// Stand-in for the game's API type com.fs.starfarer.api.loading.WithSourceMod: only the members the mod calls.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.ModSpecAPI;

public interface WithSourceMod {
    ModSpecAPI getSourceMod();
}
