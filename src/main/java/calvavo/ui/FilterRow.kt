/*
 * Builds a panel of checkbox-style filter buttons and turns clicks into deferred actions that tell
 * the picker its filters changed. Clicks arrive two ways: processInput hit-tests enabled buttons
 * and flips their checked state, and buttonPressed finds an action by the button's customData.
 * Both paths go through queueAction, and the next advance runs that action, resyncs the checked
 * map, and reports the change through NativePicker.requestFiltersChanged. Labels too wide for
 * their button are shortened using a label that is used only to measure text, and the full text
 * then goes into the tooltip.
 */
package calvavo.ui

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.LabelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.awt.Color
import java.util.ArrayDeque
import java.util.IdentityHashMap
import org.lwjgl.opengl.GL11
import calvavo.NativePicker
import calvavo.RefitSettings

class FilterRow(parent: UIPanelAPI, width: Float, height: Float, private val picker: UIPanelAPI) : BaseCustomUIPanelPlugin(), PickerPart {
    val panel: CustomPanelAPI = Global.getSettings().createCustom(width, height, this)
    /**
     * This one-by-one element uses the button typography and only serves to measure label widths
     * in fitButtonText.
     */
    private val measureTip: TooltipMakerAPI = panel.createUIElement(1f, 1f, false).also { Typography.apply(it, "button") }
    private val measureProbe: LabelAPI = measureTip.addPara(" ", 0f)
    private val buttons = mutableListOf<Pair<ButtonAPI, () -> Unit>>()
    private val nativeActions = IdentityHashMap<Any, () -> Unit>()
    private val pendingActions = ArrayDeque<() -> Unit>()
    private var actionQueued = false
    /**
     * Holds each button's last known checked state, so advance can spot changes the native control
     * made on its own.
     */
    private val checked = mutableMapOf<ButtonAPI, Boolean>()
    private val tooltipTargets = mutableListOf<UIComponentAPI>()
    private var tooltipTreeDumped = false
    /**
     * When set, advance notifies the picker once and then clears the flag.
     */
    private var refresh = false
    /**
     * Runs every frame just before the refresh check, so a changed() call made inside it is
     * reported in the same frame.
     */
    var afterAdvance: (Float) -> Unit = {}

    var opaque = false
    /**
     * Runs at most once, because processInput clears it before calling it.
     */
    var dismiss: (() -> Unit)? = null

    data class ButtonSpec(
        val text: String, val selected: Boolean = false, val enabled: Boolean = true,
        val tooltip: String = "", val color: Color = Global.getSettings().basePlayerColor,
        val iconPath: String? = null, val iconSize: Float = 20f, val iconOnly: Boolean = iconPath != null
    )

    init { parent.addComponent(panel) }

    fun changed() { refresh = true }

    /**
     * The nested row's panel is a child of this panel, shares the same picker and sits at the
     * top-left of bounds.
     */
    fun section(bounds: LayoutRect) = FilterRow(panel, bounds.width, bounds.height, picker).also {
        it.panel.position.inTL(bounds.x, bounds.y)
    }

    fun button(
        text: String, x: Float, width: Float, height: Float = panel.height,
        selected: Boolean = false, enabled: Boolean = true, tooltip: String = "",
        color: Color = Global.getSettings().basePlayerColor, y: Float = 0f,
        iconPath: String? = null, iconSize: Float = 20f, iconOnly: Boolean = iconPath != null,
        action: () -> Unit
    ): ButtonAPI {
        val holder = panel.createUIElement(width, height, false)
        holder.position.setSize(width, height)
        val visibleText = fitButtonText(text, width)
        val button = NativeControls.areaCheckbox(
            holder, if (iconOnly) "" else visibleText, text, color, width, height
        )
        button.highlightBrightness = 0.8f
        button.isChecked = selected
        button.isEnabled = enabled
        // Each button gets a fresh object as its key, and the IdentityHashMap matches keys by
        // reference, so buttonPressed reaches exactly this button's action.
        val data = Any()
        button.customData = data
        nativeActions[data] = action
        // Truncated or icon-only buttons show their full text in the tooltip.
        val buttonTooltip = if (visibleText == text && !iconOnly) tooltip else {
            if (tooltip.isEmpty()) text else "$text\n$tooltip"
        }
        if (buttonTooltip.isNotEmpty()) {
            NativeControls.tooltip(button, holder, buttonTooltip, 380f, TooltipMakerAPI.TooltipLocation.ABOVE)
            tooltipTargets.add(button)
        }
        if (iconPath != null) {
            val iconBounds = NativeControls.areaCheckboxIconBounds(width, height, iconSize)
            NativeControls.image(holder, iconPath, iconBounds.width, iconBounds.height, iconBounds.x, iconBounds.y)
        }
        holder.heightSoFar = height
        holder.position.setSize(width, height)
        // The holder goes where areaCheckboxBounds puts the cell, which is not always the raw x
        // and y.
        val controlBounds = NativeControls.areaCheckboxBounds(LayoutRect(x, y, width, height))
        panel.addUIElement(holder).inTL(controlBounds.x, controlBounds.y)
        checked[button] = selected
        buttons += button to action
        return button
    }

    fun renderButton(cell: LayoutRect, spec: ButtonSpec, onClick: () -> Unit): ButtonAPI {
        return button(
            spec.text, cell.x, cell.width, cell.height, spec.selected, spec.enabled, spec.tooltip,
            spec.color, cell.y, spec.iconPath, spec.iconSize, spec.iconOnly, onClick
        )
    }

    fun renderButtons(cells: LayoutNode, specs: List<ButtonSpec>, onClick: (Int) -> Unit): List<ButtonAPI> {
        // Only rows and grids produce buttons. Nodes beyond the specs list are skipped and extra
        // specs are ignored, and onClick gets the child's index.
        val nodes = when (cells) { is LayoutRow -> cells.childrenCopy(); is LayoutGrid -> cells.childrenCopy(); else -> return emptyList() }
        return nodes.mapIndexedNotNull { index, node -> specs.getOrNull(index)?.let { renderButton(node.rect, it) { onClick(index) } } }
    }

    private fun fitButtonText(text: String, width: Float): String {
        // For example, if "Missiles" is too wide, the loop measures "Missiles…", then "Missile…",
        // and so on, until one fits. If nothing fits, it returns "…" alone.
        if (width <= 1f) return text
        val usable = NativeControls.controlTextWidth(width)
        if (measureProbe.computeTextWidth(text) <= usable) return text
        var candidate = text
        while (
            candidate.isNotEmpty() &&
            measureProbe.computeTextWidth("$candidate…") > usable
        ) {
            candidate = candidate.dropLast(1)
        }
        return "$candidate…"
    }

    override fun renderBelow(alphaMult: Float) {
        // Fills the panel with a fixed dark colour faded by alphaMult. Pushing and popping the
        // attributes restores GL state even if drawing throws.
        if (!opaque) return
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS)
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D)
            GL11.glEnable(GL11.GL_BLEND)
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
            GL11.glColor4f(0.035f, 0.065f, 0.055f, alphaMult)
            GL11.glRectf(panel.left, panel.bottom, panel.right, panel.top)
        } finally { GL11.glPopAttrib() }
    }

    override fun processInput(events: List<InputEventAPI>) {
        for (e in events) {
            if (e.isConsumed) continue
            val inside = panel.contains(e.x, e.y)
            val close = dismiss
            // Dismiss fires on a left click outside the panel or a key-down event whose value is
            // 1. The event is consumed and the row is marked for refresh.
            if (close != null && ((e.isLMBDownEvent && !inside) || (e.isKeyDownEvent && e.eventValue == 1))) {
                e.consume(); dismiss = null; close(); changed()
            }
            if (e.isLMBDownEvent && inside && !e.isConsumed) {
                // The first enabled button under the cursor wins, and disabled buttons never
                // react.
                val hit = buttons.firstOrNull { (button, _) -> button.isEnabled && button.contains(e.x, e.y) }
                if (hit != null) {
                    val (button, action) = hit
                    // The state flips before the action runs, so the action sees the new value.
                    // Updating checked keeps advance from running the same action a second time.
                    button.isChecked = !button.isChecked
                    checked[button] = button.isChecked
                    queueAction(action)
                    e.consume()
                }
            }
        }
    }

    /**
     * Data not found in nativeActions, including null, is ignored.
     */
    override fun buttonPressed(data: Any?) {
        nativeActions[data]?.let { queueAction(it) }
    }

    // Only one action is kept pending until the next advance runs it.
    private fun queueAction(action: () -> Unit) {
        if (!actionQueued) {
            pendingActions.addLast(action)
            actionQueued = true
        }
    }

    override fun advance(amount: Float) {
        if (!tooltipTreeDumped && RefitSettings.dumpUiDiagnostics) {
            tooltipTreeDumped = true
            tooltipTargets.forEach { NativeTooltip.dumpMounted("filter-button", it) }
        }
        if (pendingActions.isNotEmpty()) {
            // The flag is cleared before the action runs, so an action that queues another is kept
            // for the next frame.
            pendingActions.removeFirst().also { actionQueued = false }()
            // Resyncing every button after an action lets the action change other buttons' states
            // without each change firing its own action below.
            buttons.forEach { (button, _) -> checked[button] = button.isChecked }
            refresh = true
        }
        // Catch checked-state changes made by the native control itself.
        buttons.firstOrNull { (button, _) -> button.isEnabled && checked[button] != button.isChecked }?.let { (button, action) ->
            checked[button] = button.isChecked; action(); refresh = true
        }
        afterAdvance(amount)
        // Several changes in one frame still send only one filters-changed request.
        if (refresh) {
            refresh = false
            NativePicker.requestFiltersChanged(picker)
        }
    }
}
