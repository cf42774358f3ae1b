// Stand-in for the game's API type com.fs.starfarer.api.loading.FormationType: only the members the mod calls.
package com.fs.starfarer.api.loading;

public enum FormationType { V, CLAW, BOX, DIAMOND }
