/*
 * Parses CSV text whose header is exactly key,text into a map from key to text that keeps row
 * order. Malformed quoting, a wrong header, a bad row shape or a duplicate key fails through
 * require with an IllegalArgumentException.
 */
package calvavo

internal object CsvCatalog {
    fun parse(input: String): Map<String, String> {
        // A leading byte order mark would otherwise become part of the first header field.
        val text = input.removePrefix("\uFEFF")
        val rows = mutableListOf<List<String>>()
        val row = mutableListOf<String>()
        val field = StringBuilder()
        var inQuotes = false
        var quoteEnded = false

        fun endField() {
            row.add(field.toString())
            field.setLength(0)
            quoteEnded = false
        }

        fun endRow() {
            endField()
            // Rows whose fields are all blank are dropped, so empty lines never reach the header
            // or row checks.
            if (row.any(String::isNotBlank)) rows.add(row.toList())
            row.clear()
        }

        var index = 0
        while (index < text.length) {
            val ch = text[index]
            when {
                inQuotes -> when {
                    // Inside quotes, a doubled quote yields one literal quote, and the extra
                    // index++ skips the second quote.
                    ch == '"' && text.getOrNull(index + 1) == '"' -> {
                        field.append('"')
                        index++
                    }
                    ch == '"' -> {
                        inQuotes = false
                        quoteEnded = true
                    }
                    else -> field.append(ch)
                }
                ch == '"' -> {
                    // A quote may only open a field, so input like a"b fails here.
                    require(field.isEmpty() && !quoteEnded) { "Unexpected CSV quote" }
                    inQuotes = true
                }
                ch == ',' -> endField()
                ch == '\n' || ch == '\r' -> {
                    endRow()
                    // A CRLF pair ends a single row rather than two.
                    if (ch == '\r' && text.getOrNull(index + 1) == '\n') index++
                }
                else -> {
                    require(!quoteEnded) { "Text after closing CSV quote" }
                    field.append(ch)
                }
            }
            index++
        }

        require(!inQuotes) { "Unclosed CSV quote" }
        // This flushes a last row that has no trailing newline; quoteEnded also catches a final
        // empty quoted field written as "".
        if (field.isNotEmpty() || row.isNotEmpty() || quoteEnded) endRow()
        require(rows.firstOrNull() == listOf("key", "text")) { "Expected CSV header key,text" }

        val result = LinkedHashMap<String, String>()
        val seen = LinkedHashSet<String>()
        for (columns in rows.drop(1)) {
            require(columns.size == 2 && columns[0].isNotBlank()) { "Expected key,text CSV row" }
            require(seen.add(columns[0])) { "Duplicate CSV key: ${columns[0]}" }
            // Blank texts are left out of the map but still count toward duplicate detection.
            if (columns[1].isNotBlank()) result[columns[0]] = columns[1]
        }
        return result
    }
}
