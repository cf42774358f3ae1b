/*
 * Deferred action that applies a design selection for a fixed set of child indices with multi off.
 * ReplaceNodeClick queues it for right presses on a tree node.
 */
package calvavo

import com.fs.starfarer.api.ui.UIPanelAPI


import lunalib.lunaUI.elements.LunaElement

import calvavo.ui.LunaTreeStyle

internal class ReplaceChildrenSelection(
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
        applyDesignSelection(designEntries, state, table, sidebarBuilder, filter, highlights, tags, childChoices, false)
    }
}
