/*
 * Holds the hull-mod picker's state on top of PickerState: blacklist, favorites, list mode, active
 * source tab, and the selected sources, types and designs. It also offers hashtag search
 * suggestions.
 */
package calvavo

class HullModState : PickerState(false) {
    var search: Boolean = true

    var blacklistedIds: Set<String> = emptySet()
    var favoriteIds: Set<String> = emptySet()
    var listMode: HullModListMode = HullModListMode.NORMAL
    var sourceView: HullModSourceView = HullModSourceView.MOD

    /**
     * An empty set means no source restriction; the selection handler stores "every source
     * selected" as empty.
     */
    var selectedHullModSourceIds: Set<String> = emptySet()
    var selectedHullModTypes: Set<String> = emptySet()
    var selectedHullModDesigns: Set<String> = emptySet()

    // Lazy so we don't pay the hullmod-spec scan until a tag suggestion is needed.
    private val hullmodTags: List<String> by lazy(HullModTagsSupplier)

    /**
     * Returns the matching tags prefixed with #, in the sorted order the supplier gave them.
     */
    override fun tagSuggestions(term: String): List<String> =
        hullmodTags
            .filter { SearchMatcher.matches(term, it) }
            .map { "#$it" }

    override fun reset() {
        // Parent state is reset first. This override leaves blacklist, favorites and the search
        // flag unchanged.
        super.reset()
        knownModSources.clear()
        selectedSourceModId = null
        selectedHullModSourceIds = emptySet()
        selectedHullModTypes = emptySet()
        selectedHullModDesigns = emptySet()
        listMode = HullModListMode.NORMAL
        sourceView = HullModSourceView.MOD
    }
}
