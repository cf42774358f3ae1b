package calvavo.search

import calvavo.SearchMatcher

/**
 * Each inner list is an AND group, and the outer list ORs the groups together.
 */
internal data class SearchQuery(
    val groups: List<List<SearchTerm>>,
    val incomplete: Boolean = false
) {
    fun matches(document: SearchDocument, favorite: Boolean = false): Boolean {
        // An empty query matches everything.
        if (groups.isEmpty()) {
            return true
        }
        // With groups [[a, b], [c]], a document matches if it meets both a and b, or if it meets
        // c.
        return groups.any { group ->
            group.all { term ->
                val matched = when (term.field) {
                    SearchField.NAME -> SearchMatcher.matches(term.text, document.name, term.literal)
                    SearchField.MAKER -> SearchMatcher.matches(term.text, document.maker, term.literal)
                    // The mod id is always matched literally, whatever the term says.
                    SearchField.MOD -> SearchMatcher.matches(term.text, document.modName, term.literal) ||
                        SearchMatcher.matches(term.text, document.modId, true)
                    // Favorite items gain a "favorite" tag for this check only, so it is never
                    // stored in the document.
                    SearchField.TAG -> (document.tags + if (favorite) setOf("favorite") else emptySet()).any {
                        SearchTags.matches(it, term.text, term.literal) ||
                            SearchMatcher.matches(term.text, it, term.literal)
                    }
                }
                // An excluded term passes only when its field does not match.
                if (term.excluded) matched.not() else matched
            }
        }
    }
}
