/*
 * Sizes and places one layout box from its style limits and a fallback height, keeping the results
 * in a shared rect that container subclasses read and overwrite. measure fixes the rect's width
 * and height first, and arrange then sets x and y and may replace the width according to
 * alignment. measure(constraints) wraps the overridable measure(width) and intrinsicSize and
 * clamps both into normalized constraints.
 */
package calvavo.ui

import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min

open class LayoutNode(
    val id: String,
    val preferredHeight: Float,
    val gapAfter: Float = 0f,
    val style: LayoutStyle = LayoutStyle()
) {
    /**
     * Parents read a child's rect.width and rect.height after measuring it, and may overwrite
     * them.
     */
    val rect = LayoutRect()
    var measuredSize: MeasuredSize = MeasuredSize(0f, 0f, 0f, 0f)
        protected set

    /**
     * availableWidth is not used here. Preferred width falls back to minWidth, and preferred
     * height falls back to the constructor value. coerceIn throws if a style max is below its min.
     */
    open fun intrinsicSize(availableWidth: Float): MeasuredSize {
        val minWidth = style.minWidth.coerceAtLeast(0f)
        val preferredWidth = style.preferredWidth.takeIf { it > 0f }
            ?: minWidth
        val minHeight = style.minHeight.coerceAtLeast(0f)
        val preferredHeight = style.preferredHeight.takeIf { it > 0f }
            ?: this.preferredHeight
        return MeasuredSize(
            minWidth = minWidth,
            preferredWidth = preferredWidth.coerceIn(minWidth, style.maxWidth),
            minHeight = minHeight,
            preferredHeight = preferredHeight.coerceIn(minHeight, style.maxHeight)
        )
    }

    open fun measure(width: Float) {
        rect.width = resolveMeasuredWidth(width)
        rect.height = (style.preferredHeight.takeIf { it > 0f } ?: preferredHeight)
            .coerceIn(style.minHeight, style.maxHeight)
    }

    open fun arrange(x: Float, y: Float, width: Float) {
        val horizontal = resolveHorizontal(x, width)
        rect.x = horizontal.first
        rect.y = y
        rect.width = horizontal.second
    }

    /**
     * Clamps to max, then to available, then raises to the minimum, so the minimum wins. With
     * available 100, no preferred width, max 80 and min 120, the result is 120.
     */
    protected fun resolveMeasuredWidth(availableWidth: Float): Float {
        val available = availableWidth.coerceAtLeast(0f)
        val minimum = style.minWidth.coerceAtLeast(0f)
        val preferred = style.preferredWidth.takeIf { it > 0f } ?: available
        return preferred
            .coerceAtMost(style.maxWidth)
            .coerceAtMost(available)
            .coerceAtLeast(minimum)
    }

    protected fun resolveHorizontal(x: Float, availableWidth: Float): Pair<Float, Float> {
        val available = availableWidth.coerceAtLeast(0f)
        val minimum = style.minWidth.coerceAtLeast(0f)
        // Stretch always takes the full available width. Otherwise, with no style preferred width,
        // the node keeps the width from its last measure.
        val requested = if (style.horizontalAlignment == LayoutAlignment.Stretch) {
            available
        } else {
            style.preferredWidth.takeIf { it > 0f } ?: rect.width.takeIf { it > 0f } ?: available
        }
        val width = requested
            .coerceAtMost(style.maxWidth)
            .coerceAtMost(available)
            .coerceAtLeast(minimum)
        // The offset is floored at 0, so a node wider than the space starts at x. For example,
        // Center with available 200 and width 50 gives x + 75.
        val offset = when (style.horizontalAlignment) {
            LayoutAlignment.Center -> (available - width) / 2f
            LayoutAlignment.End -> available - width
            else -> 0f
        }.coerceAtLeast(0f)
        return Pair(x + offset, width)
    }


    internal fun measure(constraints: LayoutConstraints): MeasuredSize {
        val safe = constraints.normalized()
        // An infinite or NaN maxWidth fails this check, so minWidth is used instead.
        val intrinsic = intrinsicSize(if (safe.maxWidth.absoluteValue <= Float.MAX_VALUE) safe.maxWidth else safe.minWidth)
        val resolvedWidth = (style.preferredWidth.takeIf { it > 0f }
            ?: if (safe.maxWidth.absoluteValue <= Float.MAX_VALUE) safe.maxWidth else safe.minWidth)
            .coerceIn(safe.minWidth, safe.maxWidth)
        measure(resolvedWidth)
        rect.width = rect.width.coerceIn(safe.minWidth, safe.maxWidth)
        rect.height = rect.height.coerceIn(safe.minHeight, safe.maxHeight)
        // min(max(...)) never throws. If a constraint min exceeds its max, the max wins. This is
        // the only place measuredSize is written.
        measuredSize = MeasuredSize(
            min(max(safe.minWidth, intrinsic.minWidth), safe.maxWidth),
            min(max(safe.minWidth, intrinsic.preferredWidth), safe.maxWidth),
            min(max(safe.minHeight, intrinsic.minHeight), safe.maxHeight),
            min(max(safe.minHeight, intrinsic.preferredHeight), safe.maxHeight)
        )
        return measuredSize
    }
}
