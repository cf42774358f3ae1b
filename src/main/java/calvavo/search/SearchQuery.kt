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
                    // The mod id is always matched literally, whatever the term says; a quoted
                    // "vanilla" is the base game alone.
                    SearchField.MOD -> if (term.literal && SearchMatcher.exact(term.text, "vanilla", true)) document.modId == "vanilla"
                        else SearchMatcher.matches(term.text, document.modName, term.literal) ||
                            SearchMatcher.matches(term.text, document.modId, true)
                    // Favorite items gain a "favorite" tag for this check only, so it is never
                    // stored in the document. A tag that SearchTags knows matches by its aliases alone.
                    SearchField.TAG -> (document.tags + if (favorite) setOf("favorite") else emptySet()).any {
                        if (SearchTags.knows(it)) SearchTags.matches(it, term.text, term.literal)
                        else SearchMatcher.matches(term.text, it, term.literal)
                    }
                }
                // An excluded term passes only when its field does not match.
                if (term.excluded) matched.not() else matched
            }
        }
    }

    companion object {
        private val sigils = mapOf('#' to SearchField.TAG, '@' to SearchField.MOD, '$' to SearchField.MAKER)

        /**
         * Whitespace separates the terms of a group and '|' the groups. A term may lead with '-'
         * and then one sigil; quoted parts are literal, with backslash escapes inside the quotes.
         * A term left empty (a lone sigil or '-') or an open quote marks the query incomplete;
         * the empty term is dropped.
         */
        fun parse(text: String): SearchQuery {
            val groups = mutableListOf<List<SearchTerm>>()
            var terms = mutableListOf<SearchTerm>()
            var incomplete = false
            val value = StringBuilder()
            var started = false
            var excluded = false
            var field: SearchField? = null
            var literal = false
            var quoted = false
            var escaped = false
            fun endTerm() {
                if (started && value.isEmpty()) incomplete = true
                else if (started) terms.add(SearchTerm(value.toString(), field ?: SearchField.NAME, literal, excluded))
                value.clear()
                started = false
                excluded = false
                field = null
                literal = false
            }
            for (c in text) {
                when {
                    escaped -> { value.append(c); escaped = false }
                    quoted && c == '\\' -> escaped = true
                    c == '"' -> { quoted = !quoted; literal = true; started = true }
                    quoted -> value.append(c)
                    c.isWhitespace() -> endTerm()
                    c == '|' -> {
                        endTerm()
                        if (terms.isNotEmpty()) groups.add(terms)
                        terms = mutableListOf()
                    }
                    else -> {
                        started = true
                        val prefix = value.isEmpty() && !literal && field == null
                        if (prefix && !excluded && c == '-') excluded = true
                        else if (prefix && c in sigils) field = sigils[c]
                        else value.append(c)
                    }
                }
            }
            if (quoted) incomplete = true
            endTerm()
            if (terms.isNotEmpty()) groups.add(terms)
            return SearchQuery(groups, incomplete)
        }
    }
}
