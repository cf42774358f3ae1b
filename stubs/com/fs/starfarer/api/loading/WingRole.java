// Stand-in for the game's API type com.fs.starfarer.api.loading.WingRole: only the members the mod calls.
package com.fs.starfarer.api.loading;

public enum WingRole { INTERCEPTOR, FIGHTER, BOMBER, ASSAULT, SUPPORT, WARSHIP }
