/*
 * Width and height arithmetic for the sidebar and picker with no shared state. Every result is
 * clamped, so widths never drop below 1 and gutters never drop below 0.
 */
package calvavo.ui

object SidebarLayout {
    fun pickerContentBudget(
        screenWidth: Float,
        dialogWidth: Float,
        nativeListWidth: Float,
        safeHorizontalMargin: Float = 64f
    ): Float {
        // This floor keeps the budget at least 1 even when the native list width is zero or
        // negative.
        val floor = nativeListWidth.coerceAtLeast(1f)
        // Grow the list by the horizontal space left beside the dialog, never below its native width.
        return (nativeListWidth + screenWidth - safeHorizontalMargin - dialogWidth).coerceAtLeast(floor)
    }

    fun contentWidth(
        viewWidth: Float,
        gutter: Float = LayoutDefinitions.sidebarScrollbarGutter,
        inset: Float = LayoutDefinitions.sidebarScrollContentInset
    ): Float = (viewWidth - gutter - inset).coerceAtLeast(1f)

    /**
     * Count 3, row height 20 and gap 4 give 3×20 + 2×4 = 68, since there is one gap fewer than
     * rows; a count of 0 or less gives 0.
     */
    fun rowsHeight(count: Int, rowHeight: Float, gap: Float): Float =
        count.coerceAtLeast(0) * rowHeight + (count - 1).coerceAtLeast(0) * gap

    fun rightGutter(
        requested: Float,
        screenWidth: Float,
        dialogWidth: Float,
        contentExtraWidth: Float,
        safeHorizontalMargin: Float = 64f
    ): Float {
        // The gutter can use only the width left beside the dialog and its extra content. For
        // example, 1920 − 64 − 1600 − 200 = 56, so a requested 40 stays 40 and a requested 80
        // becomes 56.
        val maximum = (screenWidth - safeHorizontalMargin - dialogWidth - contentExtraWidth)
            .coerceAtLeast(0f)
        return requested.coerceAtLeast(0f).coerceAtMost(maximum)
    }
}
