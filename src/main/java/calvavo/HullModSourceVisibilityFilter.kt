/*
 * Decides row visibility where row 0 sits before the sources and row i shows modSources[i - 1].
 */
package calvavo

internal class HullModSourceVisibilityFilter(
    private val state: HullModState,
    private val modSources: List<HullModSources.Source>,
) : (Int) -> Boolean {
    override fun invoke(index: Int): Boolean {
        // Row 0 shows only while no source is selected, and an empty selection shows every source
        // row.
        val unselectedOrIndex0 = index == 0 && state.selectedHullModSourceIds.isEmpty()
        val itemIsVisible = index > 0 &&
            (state.selectedHullModSourceIds.isEmpty() ||
                state.selectedHullModSourceIds.contains(modSources[index - 1].id))
        return unselectedOrIndex0 || itemIsVisible
    }
}
