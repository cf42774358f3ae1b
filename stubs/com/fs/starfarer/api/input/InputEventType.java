/* Stand-in for the game's input API (com.fs.starfarer.api.input.InputEventType): the event kinds BaseInputEvent distinguishes; not called by the mod directly. */
package com.fs.starfarer.api.input;

public enum InputEventType { KEY_DOWN, KEY_UP, MOUSE_DOWN, MOUSE_UP, MOUSE_MOVE }
