// Stand-in for the game's API type com.fs.starfarer.api.Global: only the members the mod calls.
package com.fs.starfarer.api;

public class Global {
}
