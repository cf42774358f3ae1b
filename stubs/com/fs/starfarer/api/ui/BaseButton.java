/* Stand-in for the game's UI API (com.fs.starfarer.api.ui.ButtonAPI implementation): holds text, custom data and checked/enabled state; not part of the game's API. */
package com.fs.starfarer.api.ui;

public class BaseButton extends BaseComponent implements ButtonAPI {
    private final String text;
    private Object customData;
    private boolean checked;
    private boolean enabled = true;
    private float highlightBrightness = 1f;

    public BaseButton(String text, Object customData, float width, float height) {
        super(width, height);
        this.text = text == null ? "" : text;
        this.customData = customData;
    }

    public boolean isChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public Object getCustomData() { return customData; }
    public void setCustomData(Object data) { this.customData = data; }
    public String getText() { return text; }
    /**
     * Brightness is only stored and read back in this stub, while the game draws the button's
     * highlight with it.
     */
    public float getHighlightBrightness() { return highlightBrightness; }
    public void setHighlightBrightness(float brightness) { this.highlightBrightness = brightness; }
}
