/*
 * Tracks Ctrl, ALT and mouse state from input events that a custom panel, installed over a dialog,
 * forwards to onEvents. The state is exposed through volatile fields with private setters. The
 * revision counters let pollers notice an ALT press, pointer activity or a lifecycle clear that
 * happened between two polls. endAltLifecycle clears the ALT state on Escape, and resetModifiers
 * clears both Ctrl and ALT at refit-session boundaries.
 */
package calvavo

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import org.lwjgl.input.Keyboard
import calvavo.ui.fillParent
import calvavo.ui.getHeight
import calvavo.ui.getWidth
import java.lang.ref.WeakReference
import java.util.WeakHashMap

internal object CtrlState {
    /**
     * Ctrl state, set only by key down and key up events for the left or right control key.
     */
    @Volatile var held = false
        private set
    /**
     * ALT state. The press revision grows on every new ALT press, so a press and release
     * between two polls is still observed.
     */
    @Volatile var altHeld = false
        private set
    @Volatile var altPressRevision = 0L
        private set
    /** The latest mouse position seen in an input event. */
    @Volatile var mouseX = Float.NaN
        private set
    @Volatile var mouseY = Float.NaN
        private set

    /** Advanced on mouse move and mouse down events. */
    @Volatile var pointerRevision = 0L
        private set

    /** Incremented exactly when the global ALT lifecycle clears. */
    @Volatile var lifecycleRevision = 0L
        private set

    /**
     * Weak keys and weak panel references keep one tracker per dialog without holding on to
     * dialogs that are gone.
     */
    private val installed = WeakHashMap<UIPanelAPI, WeakReference<CustomPanelAPI>>()
    /**
     * Each ALT key is tracked separately, so releasing one while the other is still down keeps
     * altHeld true.
     */
    private var leftAltHeld = false
    private var rightAltHeld = false

    /** Ends all transient ALT lifecycle facts without touching Ctrl. */
    fun endAltLifecycle() {
        altHeld = false
        leftAltHeld = false
        rightAltHeld = false
        DetailInputOwnership.clear()
        lifecycleRevision += 1L
    }

    /** Reset Ctrl and ALT at refit-session boundaries so a missed KEY_UP cannot leak. */
    fun resetModifiers() {
        held = false
        endAltLifecycle()
    }

    /** Attach the tracking panel to the dialog's panel tree; advance() keeps it sized. */
    fun install(dialog: UIPanelAPI) {
        // When a live tracker already exists for this dialog, it is only resized and no second
        // panel is added.
        installed[dialog]?.get()?.let { panel ->
            panel.position.setSize(getWidth(dialog), getHeight(dialog))
            return
        }

        val plugin = CtrlTracker(dialog)
        val panel = Global.getSettings().createCustom(
            getWidth(dialog), getHeight(dialog), plugin
        )!!
        // The lateinit panel must be set before the tracker's advance runs, or that call would
        // throw.
        plugin.panel = panel
        panel.position.setSize(getWidth(dialog), getHeight(dialog))
        // The panel is pinned at the dialog's top-left corner with the dialog's size, so it covers
        // the whole dialog.
        panel.position.inTL(0f, 0f)
        dialog.addComponent(panel)
        installed[dialog] = WeakReference(panel)
        dialog.bringComponentToTop(panel)
    }

    fun onEvents(events: List<InputEventAPI>) {
        for (event in events) {
            // Escape ends the ALT lifecycle; it is consumed when a detail is visible and
            // nothing else consumed it yet.
            if (event.isKeyDownEvent && event.eventValue == Keyboard.KEY_ESCAPE) {
                if (!event.isConsumed && DetailInputOwnership.hasVisibleDetail()) {
                    event.consume()
                }
                endAltLifecycle()
                continue
            }

            // Position is recorded for every mouse event, but pointerRevision only advances on
            // moves and presses.
            if (event.isMouseEvent()) {
                mouseX = event.x.toFloat()
                mouseY = event.y.toFloat()
                if (event.isMouseMoveEvent || event.isMouseDownEvent) pointerRevision++
            }
            // Events other than Ctrl keys go to the ALT branch, and anything that is not an ALT
            // key is skipped.
            if (
                !event.isKeyboardEvent ||
                (event.eventValue != Keyboard.KEY_LCONTROL &&
                    event.eventValue != Keyboard.KEY_RCONTROL)
            ) {
                if (
                    !event.isKeyboardEvent ||
                    (event.eventValue != Keyboard.KEY_LMENU &&
                        event.eventValue != Keyboard.KEY_RMENU)
                ) {
                    continue
                }

                // The previous value lets the revision count only the transition from no ALT held
                // to some ALT held.
                val wasAltHeld = altHeld
                if (event.eventValue == Keyboard.KEY_LMENU) {
                    when {
                        event.isKeyDownEvent -> leftAltHeld = true
                        event.isKeyUpEvent -> leftAltHeld = false
                    }
                } else { // the event filter above proves this is KEY_RMENU
                    when {
                        event.isKeyDownEvent -> rightAltHeld = true
                        event.isKeyUpEvent -> rightAltHeld = false
                    }
                }
                altHeld = leftAltHeld || rightAltHeld
                // For example, pressing left ALT raises the revision by one, and pressing right
                // ALT while left is still held leaves it unchanged.
                if (!wasAltHeld && altHeld) altPressRevision++
                continue
            }
            when {
                event.isKeyDownEvent -> held = true
                event.isKeyUpEvent -> held = false
            }
        }
    }

    /** Plugin that keeps its panel sized to the dialog and forwards input events. */
    private class CtrlTracker(private val dialog: UIPanelAPI) : BaseCustomUIPanelPlugin() {
        lateinit var panel: CustomPanelAPI

        /**
         * fillParent runs every frame, so the panel follows later changes to the dialog's size.
         */
        override fun advance(amount: Float) = panel.fillParent(dialog)

        override fun processInput(events: MutableList<InputEventAPI>) = onEvents(events)
    }
}
