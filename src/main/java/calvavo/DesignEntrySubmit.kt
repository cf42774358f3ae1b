/*
 * Deferred action that applies a design selection for a single entry, with the multi flag supplied
 * by whoever creates it.
 */
package calvavo

import com.fs.starfarer.api.ui.UIPanelAPI


import lunalib.lunaUI.elements.LunaElement

import calvavo.ui.LunaTreeStyle

internal class DesignEntrySubmit(
    private val choice: Int,
    private val multi: Boolean,
    private val designEntries: List<Pair<String, String>>,
    private val state: HullModState,
    private val table: UIPanelAPI,
    private val sidebarBuilder: HullModSidebarBuilder,
    private val filter: (Boolean) -> Unit,
    private val highlights: LinkedHashMap<LunaElement, () -> LunaTreeStyle.Highlight>,
    private val tags: UIPanelAPI
) : () -> Unit {
    override fun invoke() {
        // The choice is one-based while the entry indices are zero-based, so choice 1 selects
        // index 0 of designEntries.
        applyDesignSelection(designEntries, state, table, sidebarBuilder, filter, highlights, tags, setOf(choice - 1), multi)
    }
}
