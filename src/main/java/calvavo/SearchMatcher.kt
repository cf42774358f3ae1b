/*
 * Compares search terms with texts, ignoring case. A plain term also ignores whitespace, '_' and
 * '-', so "point defense" finds "point_defense"; a literal (quoted) term keeps them.
 */
package calvavo

import java.util.Locale

object SearchMatcher {
    fun normalize(term: String): String = term.lowercase(Locale.ROOT)

    private fun fold(text: String, literal: Boolean) =
        if (literal) normalize(text) else normalize(text).filterNot { it.isWhitespace() || it == '_' || it == '-' }

    /** True when the text contains the term; an empty term is in every text. */
    fun matches(query: String, text: String, literal: Boolean = false): Boolean =
        fold(text, literal).contains(fold(query, literal))

    fun exact(term: String, text: String, literal: Boolean): Boolean = fold(text, literal) == fold(term, literal)
}
