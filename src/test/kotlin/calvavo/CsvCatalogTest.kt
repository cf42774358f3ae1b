/*
 * Checks that CsvCatalog.parse accepts a leading byte order mark and CRLF line ends, keeps commas
 * and doubled quotes inside quoted texts, and throws IllegalArgumentException for malformed input.
 */
package calvavo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CsvCatalogTest {
    @Test
    fun `parses quoted texts after a byte order mark`() {
        // The row "b," has an empty text and is missing from the expected map, so a key with an
        // empty text is left out.
        val parsed = CsvCatalog.parse("\uFEFFkey,text\r\na,\"one, \"\"two\"\"\"\nb,\n")
        assertEquals(mapOf("a" to "one, \"two\""), parsed)
    }

    @Test
    fun `rejects a wrong header, a bad row, a duplicate key and broken quoting`() {
        // Each input also serves as the assertion message, so a failure names the input that
        // parsed.
        listOf(
            "id,text\na,b",
            "key,text\na,b,c",
            "key,text\na,b\na,c",
            "key,text\na,\"b",
            "key,text\na,x\"b\"",
        ).forEach { input -> assertThrows<IllegalArgumentException>(input) { CsvCatalog.parse(input) } }
    }
}
