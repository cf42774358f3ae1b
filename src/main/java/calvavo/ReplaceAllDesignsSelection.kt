/*
 * Deferred action that selects every design entry at once by passing all list indices to
 * applyDesignSelection with the multi flag set.
 */
package calvavo

import com.fs.starfarer.api.ui.UIPanelAPI


import lunalib.lunaUI.elements.LunaElement

import calvavo.ui.LunaTreeStyle

internal class ReplaceAllDesignsSelection(
    private val designEntries: List<Pair<String, String>>,
    private val state: HullModState,
    private val table: UIPanelAPI,
    private val sidebarBuilder: HullModSidebarBuilder,
    private val filter: (Boolean) -> Unit,
    private val highlights: LinkedHashMap<LunaElement, () -> LunaTreeStyle.Highlight>,
    private val tags: UIPanelAPI
) : () -> Unit {
    override fun invoke() {
        // The indices run from 0 to size minus one, so three entries give {0, 1, 2} and an empty
        // list gives an empty set.
        applyDesignSelection(designEntries, state, table, sidebarBuilder, filter, highlights, tags, designEntries.indices.toSet(), true)
    }
}
