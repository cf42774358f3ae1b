// Stand-in for the game's API type com.fs.starfarer.api.campaign.CoreUITabId: only the members the mod calls.
package com.fs.starfarer.api.campaign;

public enum CoreUITabId { CARGO, CHARACTER, FLEET, REFIT, MAP, INTEL, OUTPOSTS }
