/*
 * Handles clicks on the all-designs entry. A left or right press queues a selection of every
 * design on the deferred action queue instead of applying it inside the handler.
 */
package calvavo

import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.UIPanelAPI


import lunalib.lunaUI.elements.LunaElement

import calvavo.ui.DeferredUiActions
import calvavo.ui.LunaTreeStyle

internal class AllDesignsClickHandler(
    private val designActions: DeferredUiActions,
    private val all: LunaElement,
    private val designEntries: List<Pair<String, String>>,
    private val state: HullModState,
    private val table: UIPanelAPI,
    private val sidebarBuilder: HullModSidebarBuilder,
    private val filter: (Boolean) -> Unit,
    private val highlights: LinkedHashMap<LunaElement, () -> LunaTreeStyle.Highlight>,
    private val tags: UIPanelAPI
) : (InputEventAPI) -> Unit {
    override fun invoke(event: InputEventAPI) {
        if (event.isConsumed) return
        if (event.isLMBDownEvent || event.isRMBDownEvent) {
            designActions.submit(ReplaceAllDesignsSelection(designEntries, state, table, sidebarBuilder, filter, highlights, tags))
        }
        // The click sound plays and the event is consumed for any unconsumed event, including ones
        // that are not presses.
        all.playClickSound()
        event.consume()
    }
}
