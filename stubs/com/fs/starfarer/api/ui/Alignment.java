/* Stand-in for the game's UI API (com.fs.starfarer.api.ui.Alignment): only the constants the mod uses. */
package com.fs.starfarer.api.ui;

public enum Alignment { LMID, MID, RMID, C, E, S }
