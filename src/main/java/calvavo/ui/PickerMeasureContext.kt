/*
 * Holds the sizes shared while a picker is measured. Viewport work is passed to ResponsiveMetrics
 * with the stored screen height.
 */
package calvavo.ui

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * picker 测量时共享的尺寸上下文。
 */
data class PickerMeasureContext internal constructor(
    val screenWidth: Float,
    val screenHeight: Float,
    internal val constraints: LayoutConstraints,
    val metrics: ResponsiveMetrics,
    val sidebarWidth: Float,
) {
    internal fun viewport(outerInsets: Float, listTop: Float, sidebarTop: Float, maximum: Boolean): PickerViewportLayout =
        metrics.pickerViewport(screenHeight, outerInsets, listTop, sidebarTop, maximum)

    /**
     * Example: sidebar 200, gap 10, results 600, columns 3, available 500, constraint 1000 gives a
     * max of 500 and a min of 200, and 200+10+200 = 410. Zero columns count as one.
     */
    fun detailOverlayWidth(gap: Float, resultsWidth: Float, columns: Int, availableWidth: Float): Float {
        val maxWidth = minOf(availableWidth, constraints.maxWidth).coerceAtLeast(1f)
        // The max is at least 1 and the min is clamped into [1, max], so coerceIn never gets an
        // empty range.
        val minimumWidth = sidebarWidth.coerceIn(1f, maxWidth)
        return (sidebarWidth + gap + resultsWidth / columns.coerceAtLeast(1)).coerceIn(minimumWidth, maxWidth)
    }
}
