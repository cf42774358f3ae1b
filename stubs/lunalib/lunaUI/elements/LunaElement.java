/* Stand-in for LunaLib (lunalib.lunaUI.elements.LunaElement): only the members the mod calls.
 * A custom panel (elementPanel) added to a parent tooltip, holding one inner tooltip (innerElement)
 * and an optional paragraph; it is the panel's plugin, so processInput dispatches click and hover
 * callbacks and advance runs the advance callbacks. Drawing does nothing. */
package lunalib.lunaUI.elements;

import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.BasePanel;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class LunaElement implements CustomUIPanelPlugin {
    private final TooltipMakerAPI parentElement;
    private final CustomPanelAPI elementPanel;
    private final TooltipMakerAPI innerElement;
    private LabelAPI paragraph;

    private boolean hovering;
    private boolean enableTransparency;
    private boolean renderBackground = true;
    private boolean renderBorder = true;
    private float backgroundAlpha = 1f;
    private float borderAlpha = 1f;
    private Color backgroundColor = new Color(0, 0, 0);
    private Color borderColor = new Color(255, 255, 255);

    private final List<Function1<? super InputEventAPI, Unit>> clickListeners = new ArrayList<>();
    private final List<Function1<? super InputEventAPI, Unit>> hoverListeners = new ArrayList<>();
    private final List<Function1<? super InputEventAPI, Unit>> hoverExitListeners = new ArrayList<>();
    private final List<Function1<? super Float, Unit>> advanceListeners = new ArrayList<>();

    public LunaElement(TooltipMakerAPI parentElement, float width, float height) {
        this.parentElement = parentElement;
        this.elementPanel = new BasePanel(width, height, this);
        parentElement.addCustom(elementPanel, 0f);
        this.innerElement = elementPanel.createUIElement(width, height, false);
        elementPanel.addUIElement(innerElement).inTL(0f, 0f);
    }

    public TooltipMakerAPI getParentElement() { return parentElement; }
    public CustomPanelAPI getElementPanel() { return elementPanel; }
    public TooltipMakerAPI getInnerElement() { return innerElement; }
    public PositionAPI getPosition() { return elementPanel.getPosition(); }
    public float getWidth() { return getPosition().getWidth(); }
    public float getHeight() { return getPosition().getHeight(); }

    // ---- text ----

    public LabelAPI getParagraph() { return paragraph; }

    /** Creates the paragraph (once) with the text; highlight words are not rendered here. */
    public void addText(String text, Color baseColor, Color highlightColor, List<String> highlights) {
        if (paragraph == null) paragraph = innerElement.addPara(text, baseColor, 0f);
        else { paragraph.setText(text); paragraph.setColor(baseColor); }
    }

    public void changeText(String text, List<String> highlights) {
        if (paragraph != null) paragraph.setText(text);
    }

    public void centerText() {
        if (paragraph != null) paragraph.setAlignment(Alignment.MID);
    }

    // ---- appearance (the mod only sets these; the getters let its `element.x = v` compile) ----

    public boolean getEnableTransparency() { return enableTransparency; }
    public void setEnableTransparency(boolean v) { enableTransparency = v; }
    public boolean getRenderBackground() { return renderBackground; }
    public void setRenderBackground(boolean v) { renderBackground = v; }
    public boolean getRenderBorder() { return renderBorder; }
    public void setRenderBorder(boolean v) { renderBorder = v; }
    public float getBackgroundAlpha() { return backgroundAlpha; }
    public void setBackgroundAlpha(float v) { backgroundAlpha = v; }
    public float getBorderAlpha() { return borderAlpha; }
    public void setBorderAlpha(float v) { borderAlpha = v; }
    public Color getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(Color c) { backgroundColor = c; }
    public Color getBorderColor() { return borderColor; }
    public void setBorderColor(Color c) { borderColor = c; }

    // ---- callbacks ----

    public boolean isHovering() { return hovering; }

    public void onClick(Function1<? super InputEventAPI, Unit> listener) { clickListeners.add(listener); }
    public void onHover(Function1<? super InputEventAPI, Unit> listener) { hoverListeners.add(listener); }
    public void onHoverExit(Function1<? super InputEventAPI, Unit> listener) { hoverExitListeners.add(listener); }
    public void advance(Function1<? super Float, Unit> listener) { advanceListeners.add(listener); }

    /**
     * Plays no sound in this stub, unlike LunaLib, where it plays the UI click sound.
     */
    public void playClickSound() { }

    // ---- CustomUIPanelPlugin ----

    public void renderBelow(float alphaMult) { }
    /**
     * The background, border, colour and alpha settings above are never drawn here, unlike
     * LunaLib, which draws the element's background and border from them.
     */
    public void render(float alphaMult) { }
    public void buttonPressed(Object buttonId) { }

    public void advance(float amount) {
        for (Function1<? super Float, Unit> l : new ArrayList<>(advanceListeners)) l.invoke(amount);
    }

    private boolean contains(InputEventAPI e) {
        PositionAPI p = getPosition();
        return e.getX() >= p.getX() && e.getX() <= p.getX() + p.getWidth()
            && e.getY() >= p.getY() && e.getY() <= p.getY() + p.getHeight();
    }

    public void processInput(List<InputEventAPI> events) {
        for (InputEventAPI e : events) {
            if (!e.isMouseEvent()) continue;
            boolean inside = contains(e);
            if (inside && !hovering) {
                hovering = true;
                for (Function1<? super InputEventAPI, Unit> l : new ArrayList<>(hoverListeners)) l.invoke(e);
            } else if (!inside && hovering) {
                hovering = false;
                for (Function1<? super InputEventAPI, Unit> l : new ArrayList<>(hoverExitListeners)) l.invoke(e);
            }
            if (inside && e.isMouseDownEvent() && !e.isConsumed()) {
                for (Function1<? super InputEventAPI, Unit> l : new ArrayList<>(clickListeners)) l.invoke(e);
            }
        }
    }
}
