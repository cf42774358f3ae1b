/*
 * Holds minimum and maximum width and height bounds, with zero minimums and unbounded maximums by
 * default.
 */
package calvavo.ui

internal data class LayoutConstraints(
    val minWidth: Float = 0f,
    val maxWidth: Float = Float.POSITIVE_INFINITY,
    val minHeight: Float = 0f,
    val maxHeight: Float = Float.POSITIVE_INFINITY
) {
    fun normalized(): LayoutConstraints {
        val safeMinW = minWidth.coerceAtLeast(0f)
        val safeMinH = minHeight.coerceAtLeast(0f)
        // Each max is raised to at least its clamped min, so minWidth -5 with maxWidth -2 becomes
        // 0 and 0.
        val safeMaxW = maxWidth.coerceAtLeast(safeMinW)
        val safeMaxH = maxHeight.coerceAtLeast(safeMinH)
        return LayoutConstraints(
            minWidth = safeMinW,
            maxWidth = safeMaxW,
            minHeight = safeMinH,
            maxHeight = safeMaxH
        )
    }
}
