/*
 * Deferred action that applies a design selection for a fixed set of child indices with multi on.
 * ReplaceNodeClick queues it for left presses outside the arrow area.
 */
package calvavo

import com.fs.starfarer.api.ui.UIPanelAPI


import lunalib.lunaUI.elements.LunaElement

import calvavo.ui.LunaTreeStyle

internal class ReplaceChildrenSelectionMulti(
    private val childChoices: Set<Int>,
    private val designEntries: List<Pair<String, String>>,
    private val state: HullModState,
    private val table: UIPanelAPI,
    private val sidebarBuilder: HullModSidebarBuilder,
    private val filter: (Boolean) -> Unit,
    private val highlights: LinkedHashMap<LunaElement, () -> LunaTreeStyle.Highlight>,
    private val tags: UIPanelAPI
) : () -> Unit {
    override fun invoke() {
        applyDesignSelection(designEntries, state, table, sidebarBuilder, filter, highlights, tags, childChoices, true)
    }
}
