// Stand-in for the game's API type com.fs.starfarer.api.fleet.FleetMemberAPI: only the members the mod calls (none beyond the type).
package com.fs.starfarer.api.fleet;

public interface FleetMemberAPI {
}
