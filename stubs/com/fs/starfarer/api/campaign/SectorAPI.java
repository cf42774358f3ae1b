// Stand-in for the game's API type com.fs.starfarer.api.campaign.SectorAPI: only the members the mod calls.
package com.fs.starfarer.api.campaign;

public interface SectorAPI {
}
