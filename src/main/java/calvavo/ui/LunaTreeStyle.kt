/*
 * Styles LunaLib tree rows: fit shortens a label to a pixel width with a trailing ellipsis,
 * highlight and group reduce selection state to a three-level Highlight, and apply paints
 * background, border and text colours from that level, brighter while hovered. bind paints once
 * and registers hover callbacks that re-read the supplied provider. refresh repaints using the
 * element's current hover state, covering selection changes made while the pointer neither enters
 * nor leaves.
 */
package calvavo.ui

import com.fs.starfarer.api.ui.Alignment
import com.fs.starfarer.api.ui.LabelAPI
import java.awt.Color
import lunalib.lunaUI.elements.LunaElement

object LunaTreeStyle {
    enum class Highlight { NONE, PARTIAL, SELECTED }

    fun alignRow(element: LunaElement): LunaElement =
        element.apply {
            position.setXAlignOffset(0f)
        }

    fun fit(
        text: String,
        available: Float,
        measure: (String) -> Float,
    ): String {
        if (measure(text) <= available) return text
        val ellipsis = "..."
        if (measure(ellipsis) > available) return ""

        var length = text.length
        // Drops one code point per step so surrogate pairs are never split. With 10 units per
        // character, "abcdef" in 45 tries "abcdef..." at 90 and steps down to "a..." at 40. If
        // nothing fits, length reaches 0 and only the ellipsis is returned, which the earlier
        // check proved fits.
        while (length > 0 && measure(text.substring(0, length) + ellipsis) > available) {
            length = text.offsetByCodePoints(length, -1)
        }
        return text.substring(0, length) + ellipsis
    }

    fun fittedText(
        element: LunaElement,
        requested: String,
        available: Float,
        textColor: Color,
        highlightColor: Color,
    ): String {
        // Placeholder text makes the element create its paragraph, whose width measure drives fit.
        // If no paragraph appears, the request is returned unfitted and the text is not changed.
        element.addText("", textColor, highlightColor, emptyList())
        val paragraph: LabelAPI = element.paragraph ?: return requested
        val fitted = fit(requested, available, paragraph::computeTextWidth)
        element.changeText(fitted, emptyList())
        paragraph.setAlignment(Alignment.LMID)
        return fitted
    }

    fun highlight(selected: Boolean, partial: Boolean = false): Highlight =
        when {
            // Selected wins over partial when both are set.
            selected -> Highlight.SELECTED
            partial -> Highlight.PARTIAL
            else -> Highlight.NONE
        }

    fun group(selectedCount: Int, totalCount: Int): Highlight =
        when {
            // The totalCount check keeps an empty group at NONE. For example, 0 of 0 gives NONE, 3
            // of 3 gives SELECTED and 1 of 3 gives PARTIAL.
            totalCount > 0 && selectedCount == totalCount -> Highlight.SELECTED
            selectedCount > 0 -> Highlight.PARTIAL
            else -> Highlight.NONE
        }

    fun bind(element: LunaElement, current: () -> Highlight) {
        apply(element, current(), hovered = false)
        element.onHover { apply(element, current(), hovered = true) }
        element.onHoverExit { apply(element, current(), hovered = false) }
    }

    fun refresh(element: LunaElement, current: () -> Highlight) {
        apply(element, current(), hovered = element.isHovering)
    }

    private fun apply(element: LunaElement, highlight: Highlight, hovered: Boolean) {
        element.enableTransparency = true
        element.renderBackground = true
        element.renderBorder = true
        element.backgroundAlpha = 1f
        element.borderAlpha = 1f
        element.backgroundColor = when {
            hovered && highlight == Highlight.SELECTED -> Color(51, 76, 87)
            hovered && highlight == Highlight.PARTIAL -> Color(37, 65, 76)
            hovered -> Color(22, 48, 57)
            highlight == Highlight.SELECTED -> Color(23, 62, 73)
            highlight == Highlight.PARTIAL -> Color(11, 34, 41)
            else -> Color(0, 5, 6)
        }
        // The border has only three shades, so PARTIAL and NONE share one when not hovered.
        element.borderColor = when {
            hovered -> Color(70, 123, 139)
            highlight == Highlight.SELECTED -> Color(39, 86, 99)
            else -> Color(20, 65, 76)
        }
        element.paragraph?.setColor(
            if (hovered) Color(207, 239, 248) else Color(166, 222, 239),
        )
    }
}
