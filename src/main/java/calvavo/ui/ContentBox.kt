/*
 * Computes a viewport at the origin and a content rectangle offset by the insets, clamping every
 * width and height to at least 1 so empty or oversized insets never produce zero-area boxes.
 */
package calvavo.ui

import kotlin.ranges.coerceAtLeast

data class ContentBox(val viewport: LayoutRect, val content: LayoutRect) {
	companion object {
		fun measure(width: Float, height: Float, insets: LayoutInsets = LayoutInsets()): ContentBox {
			val measuredWidth = width.coerceAtLeast(1f)
			val measuredHeight = height.coerceAtLeast(1f)
			return ContentBox(
				LayoutRect(0f, 0f, measuredWidth, measuredHeight),
				LayoutRect(
					insets.left,
					insets.top,
					(measuredWidth - insets.horizontal).coerceAtLeast(1f),
					(measuredHeight - insets.vertical).coerceAtLeast(1f),
				),
			)
		}
	}
}
