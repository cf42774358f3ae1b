// Stand-in for the game's API type com.fs.starfarer.api.combat.WeaponAPI: only the members the mod calls.
package com.fs.starfarer.api.combat;

public interface WeaponAPI {
    enum WeaponSize { SMALL, MEDIUM, LARGE }

    enum WeaponType { BALLISTIC, ENERGY, MISSILE, UNIVERSAL, HYBRID, SYNERGY, COMPOSITE, BUILT_IN, DECORATIVE, SYSTEM, LAUNCH_BAY, STATION_MODULE }

    enum AIHints { PD, PD_ONLY, PD_ALSO, ANTI_FTR, STRIKE, USE_VS_FRIGATES, DO_NOT_AIM, GUIDED_POOR, HEATSEEKER }
}
