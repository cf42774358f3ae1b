/* Stand-in for the game's input API (com.fs.starfarer.api.input.InputEventAPI): only the members the mod calls. */
package com.fs.starfarer.api.input;

public interface InputEventAPI {
    boolean isConsumed();
    void consume();

    float getX();
    float getY();
    /** Key code for keyboard events, button index for mouse events. */
    int getEventValue();
    char getEventChar();

    boolean isCtrlDown();
    boolean isModifierKey();
    boolean isShiftDown();
    boolean isAltDown();

    boolean isKeyboardEvent();
    boolean isKeyDownEvent();
    boolean isKeyUpEvent();

    boolean isMouseEvent();
    boolean isMouseDownEvent();
    boolean isMouseUpEvent();
    boolean isMouseMoveEvent();
    boolean isLMBDownEvent();
    boolean isLMBUpEvent();
    boolean isRMBDownEvent();
}
