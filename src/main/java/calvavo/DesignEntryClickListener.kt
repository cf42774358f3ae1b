/*
 * Turns a mouse press on one design-source row into a deferred DesignEntrySubmit, handing on the
 * state, table, sidebar builder, filter, highlight map and tags panel it was built with.
 */
package calvavo

import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import lunalib.lunaUI.elements.LunaElement
import calvavo.ui.DeferredUiActions
import calvavo.ui.LunaTreeStyle

/** Handles one design-source row. */
internal class DesignEntryClickListener(
    private val designEntries: List<Pair<String, String>>,
    private val designActions: DeferredUiActions,
    private val child: LunaElement,
    private val entry: String,
    private val state: HullModState,
    private val table: UIPanelAPI,
    private val sidebarBuilder: HullModSidebarBuilder,
    private val filter: (Boolean) -> Unit,
    private val highlights: LinkedHashMap<LunaElement, () -> LunaTreeStyle.Highlight>,
    private val tags: UIPanelAPI,
) : (InputEventAPI) -> Unit {

        override fun invoke(event: InputEventAPI) {
            if (event.isConsumed) return
        if (event.isLMBDownEvent || event.isRMBDownEvent) {
            // An absent entry gives -1 + 1 = 0; a match at position 2 gives 3.
            val index = designEntries.indexOfFirst { it.first == entry } + 1
            val multi = event.isLMBDownEvent
            designActions.submit(DesignEntrySubmit(index, multi, designEntries, state, table, sidebarBuilder, filter, highlights, tags))
        }
        // Runs for every unconsumed event, so even events that are not presses play the sound and
        // are consumed.
        child.playClickSound()
            event.consume()
    }
}
