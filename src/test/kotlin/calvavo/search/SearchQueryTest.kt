/*
 * Checks the search query parser and matcher on two documents. It covers the groups and terms that
 * parse() builds, AND within a group and OR across groups, field sigils and exclusion, quoting
 * with escapes, incomplete input and the favourite tag.
 */
package calvavo.search

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class SearchQueryTest {
    /**
     * Texts are loaded in English so the tag aliases match the English words used below.
     */
    init {
        // Tag aliases come from the loaded texts, as after the mod's start.
        calvavo.installSettings()
        calvavo.I18n.reload("English")
    }

    @AfterEach
    fun restoreLanguage() = calvavo.I18n.reload(calvavo.RefitSettings.language)

    private val laser = SearchDocument("Tactical Laser", "Common", "Vanilla", "vanilla", setOf("energy", "beam"))
    private val needler = SearchDocument("Light Needler", "Tri-Tachyon", "Arms Pack", "arms_pack", setOf("ballistic", "kinetic"))

    /**
     * A document counts as a favourite only when it is in the given set.
     */
    private fun kept(query: String, favorites: Set<SearchDocument> = emptySet()) =
        listOf(laser, needler).filter { SearchQuery.parse(query).matches(it, it in favorites) }.map { it.name }

    private fun term(text: String, field: SearchField = SearchField.NAME, literal: Boolean = false) =
        SearchTerm(text, field, literal, false)

    @Test
    fun `spaces join terms, a bar separates groups, and an empty query keeps everything`() {
        // The leading space and the trailing bar add no empty term or group: " a b | c |" gives
        // two groups.
        assertEquals(listOf(listOf(term("a"), term("b")), listOf(term("c"))), SearchQuery.parse(" a b | c |").groups)
        assertEquals(listOf("Tactical Laser", "Light Needler"), kept(""))
        // Both words must match the same document, and neither document has both.
        assertEquals(emptyList<String>(), kept("laser needler"))
        assertEquals(listOf("Tactical Laser", "Light Needler"), kept("laser|needler"))
        // "light" matches the name and "#kinetic" a tag, both on the needler.
        assertEquals(listOf("Light Needler"), kept("light #kinetic"))
    }

    @Test
    fun `a sigil picks the field and a leading minus excludes`() {
        assertEquals(listOf("Light Needler"), kept("-laser"))
        assertEquals(listOf("Light Needler"), kept("-#beam"))
        // The $ sigil matches "Tri-Tachyon" with a lowercase "tri".
        assertEquals(listOf("Light Needler"), kept("\$tri"))
        assertEquals(listOf("Light Needler"), kept("@arms"))
        assertEquals(listOf("Tactical Laser"), kept("@\"vanilla\""))
    }

    @Test
    fun `quotes make one literal term with backslash escapes`() {
        // Inside quotes, \" gives a quote and \\ a backslash, so the tag term reads a "b\ and
        // keeps its space. Outside quotes, the backslash stays, giving c\d.
        assertEquals(listOf(listOf(term("a \"b\\", SearchField.TAG, true), term("c\\d"))), SearchQuery.parse("#\"a \\\"b\\\\\" c\\d").groups)
        // Unquoted, "lightneedler" still matches "Light Needler" despite the space. Quoted, the
        // text must contain the space.
        assertEquals(listOf("Light Needler"), kept("lightneedler"))
        assertEquals(emptyList<String>(), kept("\"lightneedler\""))
        assertEquals(listOf("Light Needler"), kept("\"light needler\""))
    }

    @Test
    fun `an open quote or a lone sigil or minus marks the query incomplete`() {
        listOf("laser #", "laser -", "\"laser", "@\"arms \\\"", "laser | \$").forEach {
            assertTrue(SearchQuery.parse(it).incomplete, it)
        }
        // The trailing lone "#" adds no term; the group keeps only "laser".
        assertEquals(listOf(listOf(term("laser"))), SearchQuery.parse("laser #").groups)
        // An open quote still yields a literal term.
        assertEquals(listOf(listOf(term("laser", literal = true))), SearchQuery.parse("\"laser").groups)
        assertFalse(SearchQuery.parse("#a \"b c\" -d").incomplete)
    }

    @Test
    fun `only favorites carry the favorite tag`() {
        // The favourite tag comes only from the favourites set passed to matches().
        assertEquals(emptyList<String>(), kept("#favorite"))
        assertEquals(listOf("Light Needler"), kept("#favorite", setOf(needler)))
        assertEquals(listOf("Tactical Laser"), kept("-#favorite", setOf(needler)))
    }
}
