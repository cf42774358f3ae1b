/*
 * Applies a click on source row index to the stored source selection, with the shift flag passed
 * to FilterSelection.groupSelection. It then has HullModSidebarBuilder.notifyChanged refresh the
 * table, sidebar, filter, highlights and tags.
 */
package calvavo

import com.fs.starfarer.api.ui.UIPanelAPI

import lunalib.lunaUI.elements.LunaElement

import calvavo.ui.LunaTreeStyle

internal class HullModSourceSelectionHandler(
    private val modSources: List<HullModSources.Source>,
    private val state: HullModState,
    private val table: UIPanelAPI,
    private val sidebar: HullModSidebarBuilder,
    private val filter: (Boolean) -> Unit,
    private val highlights: LinkedHashMap<LunaElement, () -> LunaTreeStyle.Highlight>,
    private val tags: UIPanelAPI,
) : (Int, Boolean) -> Unit {
    override fun invoke(index: Int, shift: Boolean) {
        // An empty id set stands for every source being selected, so here it expands to all true.
        val current = modSources.map { state.selectedHullModSourceIds.isEmpty() || state.selectedHullModSourceIds.contains(it.id) }
        val selected = FilterSelection.groupSelection(current, index, shift)
        // When every source ends up selected, the empty set is stored instead, so "all" has only
        // one form.
        state.selectedHullModSourceIds = if (selected.all { it }) {
            emptySet()
        } else {
            modSources.indices.filter { selected[it] }.map { modSources[it].id }.toSet()
        }
        HullModSidebarBuilder.notifyChanged(table, sidebar, filter, highlights, tags)
    }
}
