/*
 * A two-handle range slider on its own custom panel edits the lowerRange and upperRange of a
 * PickerState and draws itself with GL. Its bounds, step and snapping come from the weapon
 * settings when the state is a WeaponState, and from the fighter settings otherwise. processInput
 * picks the nearer handle on a left press and hands each press, move and release to move. move
 * turns the mouse position into a value, keeps lower at or below upper, refreshes the label and
 * marks the control dirty. advance calls changed once the drag is over.
 */
package calvavo.ui

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.LabelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.math.abs
import org.lwjgl.input.Mouse
import org.lwjgl.opengl.GL11
import calvavo.FilterSelection
import calvavo.I18n
import calvavo.PickerState
import calvavo.RefitSettings
import calvavo.WeaponState

class RangeControl(
    parent: UIPanelAPI,
    width: Float,
    height: Float,
    private val data: PickerState,
    private val numericLabelOnly: Boolean = false,
    private val changed: () -> Unit
) : BaseCustomUIPanelPlugin() {
    val panel: CustomPanelAPI = Global.getSettings().createCustom(width, height, this)

    private val weapon = data is WeaponState
    private val min = if (weapon) RefitSettings.weaponMinRange else RefitSettings.fighterMinRange
    /**
     * Kept at least min + 1 so that (max - min) never reaches zero when x() divides by it.
     */
    private val max = (if (weapon) RefitSettings.weaponMaxRange else RefitSettings.fighterMaxRange)
        .coerceAtLeast(min + 1)
    /**
     * A step of at least 1 keeps the tick count division in render from dividing by zero.
     */
    private val step = (if (weapon) RefitSettings.weaponRangeIncrement else RefitSettings.fighterRangeIncrement)
        .coerceAtLeast(1)
    private val snap = if (weapon) RefitSettings.weaponRangeTickSnapping else RefitSettings.fighterRangeTickSnapping
    private val responsive = ResponsiveMetrics.forScreen(Global.getSettings().screenWidth, Global.getSettings().screenHeight)
    private val box = ContentBox.measure(width, height, LayoutInsets(responsive.padding, 0f, responsive.padding, 0f))
    private val holder: TooltipMakerAPI = panel.createUIElement(box.content.width, box.content.height, false).also { Typography.apply(it) }
    private val label: LabelAPI = holder.addPara(" ", 0f)
    private var dragging = false
    /**
     * True while the lower handle is the one being dragged, and false while it is the upper one.
     */
    private var lower = false
    /**
     * Set when a drag has really changed a bound, and cleared in advance just before changed is
     * called.
     */
    private var dirty = false

    init {
        parent.addComponent(panel)
        panel.addUIElement(holder).inTL(box.content.x, box.content.y)
        // Lower is clamped first so that upper can then be kept at or above it, which sets up
        // lower ≤ upper before the first draw. An upper bound at or past max is left as it is, so
        // an unlimited bound stays unlimited when the max setting changes.
        data.lowerRange = data.lowerRange.coerceIn(min.toFloat(), max.toFloat())
        data.upperRange = data.upperRange.coerceAtLeast(data.lowerRange)
        updateLabel()
    }

    /**
     * Maps a range value linearly onto the content area, with min at its left edge and max at its
     * right edge. For example, with min 0, max 1000 and a width of 200, the value 250 lands 50 px
     * right of the content's left edge.
     */
    private fun x(value: Float) = panel.left + box.content.x + (value.coerceAtMost(max.toFloat()) - min) / (max - min) * box.content.width

    private fun updateLabel() {
        val numericKey = if (numericLabelOnly) "range.numericBounds" else if (weapon) "range.bounds" else "range.engagementBounds"
        label.text = I18n.text(
            numericKey,
            "min" to data.lowerRange.toInt(),
            "max" to if (data.upperRange >= max) I18n.text("range.unlimited") else data.upperRange.toInt().toString()
        )
    }

    /**
     * The mouse position is passed on as a fraction of the content width, and it can fall outside
     * 0..1 while dragging outside the panel.
     */
    private fun move(mouseX: Float) {
        val value = FilterSelection.rangeValue(
            (mouseX - panel.left - box.content.x) / box.content.width,
            min,
            max,
            step,
            snap
        )
        // The old value is compared below, so a drag that lands on the same snapped value does not
        // mark the control dirty.
        val old = if (lower) data.lowerRange else data.upperRange
        // Each handle is clamped against the other, so the two bounds can meet but never cross.
        // The upper handle at max means no limit, kept as such when the max setting rises.
        if (lower) {
            data.lowerRange = value.coerceAtMost(data.upperRange)
        } else {
            data.upperRange = value.coerceAtLeast(data.lowerRange).let { if (it >= max) Float.MAX_VALUE else it }
        }
        dirty = dirty || old != if (lower) data.lowerRange else data.upperRange
        updateLabel()
    }

    override fun processInput(events: List<InputEventAPI>) {
        for (event in events) {
            if (event.isConsumed) continue
            val inside = panel.contains(event.x, event.y)
            if (event.isLMBDownEvent && inside) {
                // The handle nearer the click is chosen. On a tie the lower handle wins unless the
                // click lies right of the upper one, so handles that meet can still part upward.
                val toLower = abs(event.x - x(data.lowerRange))
                val toUpper = abs(event.x - x(data.upperRange))
                lower = toLower < toUpper || toLower == toUpper && event.x <= x(data.upperRange)
                dragging = true
                move(event.x)
                event.consume()
            } else if (dragging && (event.isMouseMoveEvent || event.isLMBUpEvent)) {
                move(event.x)
                if (event.isLMBUpEvent) dragging = false
                event.consume()
            }
        }
    }

    override fun advance(amount: Float) {
        // Ends the drag if the button is no longer held but no LMB up event reached this panel.
        if (dragging && !Mouse.isButtonDown(0)) dragging = false
        // changed fires only after the drag ends, so listeners get one callback per gesture and
        // not one per mouse move.
        if (!dragging && dirty) {
            dirty = false
            changed()
        }
    }

    override fun render(alphaMult: Float) {
        // Pushing and popping every attribute keeps the texture and blend changes from leaking
        // into later drawing.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS)
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D)
            GL11.glEnable(GL11.GL_BLEND)
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
            val stroke = (2f * responsive.scale).coerceIn(1f, 3f)
            val tickHeight = (5f * responsive.scale).coerceIn(3f, 7f)
            val y = panel.bottom + (3f * responsive.scale).coerceIn(2f, 5f)
            GL11.glColor4f(0.2f, 0.3f, 0.25f, alphaMult)
            GL11.glRectf(x(min.toFloat()), y, x(max.toFloat()), y + stroke)
            // The tick count is clamped to 1..60, and the ticks are spaced evenly across the
            // width. For example, min 0, max 1000 and step 100 give 10 intervals and 11 marks.
            val ticks = ((max - min) / step).coerceIn(1, 60)
            for (tick in 0..ticks) {
                val px = panel.left + box.content.x + tick.toFloat() / ticks * box.content.width
                GL11.glRectf(px, y, px + 1f, y + tickHeight)
            }
            GL11.glColor4f(1f, 0.75f, 0.3f, alphaMult)
            GL11.glRectf(x(data.lowerRange), y, x(data.upperRange), y + stroke)
            // Each handle is a small rectangle centred on its value, about twice the stroke wide.
            for (value in floatArrayOf(data.lowerRange, data.upperRange)) {
                GL11.glRectf(
                    x(value) - stroke,
                    y - stroke,
                    x(value) + stroke,
                    y + stroke * 2f
                )
            }
        } finally {
            GL11.glPopAttrib()
        }
    }
}
