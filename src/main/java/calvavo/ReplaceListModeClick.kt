/*
 * Handles mouse input on a list mode button: a left press toggles the shared mode, then refreshes
 * the highlights and reruns the filter.
 */
package calvavo

import com.fs.starfarer.api.input.InputEventAPI

import lunalib.lunaUI.elements.LunaElement

import calvavo.ui.LunaTreeStyle

internal class ReplaceListModeClick(
    private val state: HullModState,
    private val mode: HullModListMode,
    private val filter: (Boolean) -> Unit,
    private val button: LunaElement,
    private val highlights: LinkedHashMap<LunaElement, () -> LunaTreeStyle.Highlight>
) : (InputEventAPI) -> Unit {
    override fun invoke(event: InputEventAPI) {
        if (event.isConsumed) return
        if (event.isLMBDownEvent) {
            // Pressing the active mode again returns to NORMAL; any other mode replaces the
            // current one.
            state.listMode = if (state.listMode == mode) HullModListMode.NORMAL else mode
            refreshHighlights(highlights)
            filter(true)
            button.playClickSound()
        }
        // Every unconsumed event is consumed, not only left presses.
        event.consume()
    }
}
