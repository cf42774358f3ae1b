/* Stand-in for the game's input API (com.fs.starfarer.api.input.InputEventAPI implementation): holds type, key/button value, char, mouse x/y, modifiers and the consumed flag; not part of the game's API. */
package com.fs.starfarer.api.input;

public class BaseInputEvent implements InputEventAPI {
    public static final int LMB = 0;
    public static final int RMB = 1;

    private final InputEventType type;
    private final int eventValue;
    private final char eventChar;
    private final float x, y;
    private final boolean ctrl, shift, alt;
    private boolean consumed;

    public BaseInputEvent(InputEventType type, int eventValue, char eventChar, float x, float y,
                          boolean ctrl, boolean shift, boolean alt) {
        this.type = type;
        this.eventValue = eventValue;
        this.eventChar = eventChar;
        this.x = x;
        this.y = y;
        this.ctrl = ctrl;
        this.shift = shift;
        this.alt = alt;
    }

    /**
     * Events built by these factories always report ctrl, shift and alt as up in this stub, unlike
     * the game's events, which report the modifiers held.
     */
    public static BaseInputEvent key(InputEventType type, int key, char c) {
        return new BaseInputEvent(type, key, c, 0, 0, false, false, false);
    }

    public static BaseInputEvent mouse(InputEventType type, int button, float x, float y) {
        return new BaseInputEvent(type, button, '\0', x, y, false, false, false);
    }

    public boolean isConsumed() { return consumed; }
    public void consume() { consumed = true; }

    public float getX() { return x; }
    public float getY() { return y; }
    public int getEventValue() { return eventValue; }
    public char getEventChar() { return eventChar; }

    public boolean isCtrlDown() { return ctrl; }
    public boolean isShiftDown() { return shift; }
    public boolean isAltDown() { return alt; }

    public boolean isModifierKey() {
        return isKeyboardEvent() && (eventValue == org.lwjgl.input.Keyboard.KEY_LCONTROL || eventValue == org.lwjgl.input.Keyboard.KEY_RCONTROL
            || eventValue == org.lwjgl.input.Keyboard.KEY_LSHIFT || eventValue == org.lwjgl.input.Keyboard.KEY_RSHIFT
            || eventValue == org.lwjgl.input.Keyboard.KEY_LMENU || eventValue == org.lwjgl.input.Keyboard.KEY_RMENU);
    }

    public boolean isKeyboardEvent() { return type == InputEventType.KEY_DOWN || type == InputEventType.KEY_UP; }
    public boolean isKeyDownEvent() { return type == InputEventType.KEY_DOWN; }
    public boolean isKeyUpEvent() { return type == InputEventType.KEY_UP; }

    public boolean isMouseEvent() { return !isKeyboardEvent(); }
    public boolean isMouseDownEvent() { return type == InputEventType.MOUSE_DOWN; }
    public boolean isMouseUpEvent() { return type == InputEventType.MOUSE_UP; }
    public boolean isMouseMoveEvent() { return type == InputEventType.MOUSE_MOVE; }
    public boolean isLMBDownEvent() { return isMouseDownEvent() && eventValue == LMB; }
    public boolean isLMBUpEvent() { return isMouseUpEvent() && eventValue == LMB; }
    public boolean isRMBDownEvent() { return isMouseDownEvent() && eventValue == RMB; }
}
