/*
 * The text of a search box with its caret and selection. The selection runs between anchor and
 * caret; moving without extending brings the anchor along. Offsets stay on code-point boundaries.
 */
package calvavo.search

class SearchEditor {
    var text = ""
        private set
    var caret = 0
        private set
    var anchor = 0
        private set
    val start get() = minOf(caret, anchor)
    val end get() = maxOf(caret, anchor)
    val selected get() = text.substring(start, end)

    /** Takes text changed elsewhere, with the caret at its end. */
    fun sync(value: String) {
        if (value != text) {
            text = value
            caret = value.length
            anchor = caret
        }
    }

    fun move(position: Int, extend: Boolean = false) {
        caret = position.coerceIn(0, text.length)
        if (!extend) anchor = caret
    }

    /** Left or right by a code point, or by a word with [word]; a selection collapses to its edge. */
    fun step(direction: Int, word: Boolean, extend: Boolean) {
        if (!extend && !word && start != end) move(if (direction < 0) start else end)
        else move(boundary(direction, word), extend)
    }

    fun selectAll() {
        anchor = 0
        caret = text.length
    }

    /** Deletes the selection, or else the code point or word before or after the caret. */
    fun delete(backward: Boolean, word: Boolean) {
        if (start == end) anchor = boundary(if (backward) -1 else 1, word)
        replace("")
    }

    fun replace(value: String) {
        val at = start
        text = text.substring(0, at) + value + text.substring(end)
        move(at + value.length)
    }

    fun clear() {
        text = ""
        move(0)
    }

    /** A word step skips whitespace, then the run of other characters. */
    private fun boundary(direction: Int, word: Boolean): Int {
        var at = caret
        fun more() = if (direction < 0) at > 0 else at < text.length
        fun space() = Character.isWhitespace(if (direction < 0) text.codePointBefore(at) else text.codePointAt(at))
        fun next() { at = text.offsetByCodePoints(at, direction) }
        if (!word) {
            if (more()) next()
            return at
        }
        while (more() && space()) next()
        while (more() && !space()) next()
        return at
    }
}
