/*
 * Measures the sidebar and HullMod list widths. sidebarWidth replaces unusable bounds with
 * fallbacks before clamping. measure turns the screen width into a list width and a dialog width
 * that stay within the space actually left.
 */
package calvavo.ui

/**
 * Computes the HullMod list width from the space left once the sidebar, gap and side chrome are known.
 * The list keeps its scaled preferred width unless a positive grow weight lets it fill the available space.
 */
object HullModGeometry {
    data class Measurement(
        val listWidth: Float,
        val dialogWidth: Float
    )

    /**
     * Bad inputs fall back in order. A minimum that is non-finite or below 1 becomes 1. A maximum
     * that is non-finite or below that minimum becomes the minimum. An unusable preferred width
     * becomes the minimum. For example, (NaN, 200, 150) gives 200.
     */
    fun sidebarWidth(preferredWidth: Float, minWidth: Float, maxWidth: Float): Float {
        val minimum = if (minWidth.isFinite() && minWidth >= 1f) minWidth else 1f
        val maximum = if (maxWidth.isFinite() && maxWidth >= minimum) maxWidth else minimum
        val preferred = if (preferredWidth.isFinite() && preferredWidth >= 1f) preferredWidth else minimum
        return preferred.coerceIn(minimum, maximum)
    }

    fun measure(
        screenWidth: Float,
        leadingInset: Float,
        trailingInset: Float,
        sidebarWidth: Float,
        sidebarGap: Float,
        margin: Float,
        preferredWidth: Float = LayoutDefinitions.hullModListPreferredWidth,
        scale: Float = 1f,
        minWidth: Float = LayoutDefinitions.hullModListMinWidth,
        maxWidth: Float = LayoutDefinitions.hullModListMaxWidth,
        growWeight: Float = LayoutDefinitions.hullModListGrowWeight
    ): Measurement {
        // Negative insets count as zero, but sidebarWidth and sidebarGap are added as given.
        val chrome = leadingInset.coerceAtLeast(0f) + sidebarWidth + sidebarGap +
            trailingInset.coerceAtLeast(0f)
        // With screen 1920, margin 16 and chrome 300, the available width is 1588. It is never
        // below 1.
        val availableWidth = (screenWidth - margin * 2f - chrome).coerceAtLeast(1f)
        // coerceIn requires minWidth <= maxWidth. For example, a preferred width of 600 at scale
        // 1.5 gives 900 when the range is 400..1200.
        val preferred = (preferredWidth * scale).coerceIn(minWidth, maxWidth)
        val target = if (growWeight > 0f) {
            maxOf(preferred, availableWidth)
        } else {
            preferred
        }
        // Both paths end under maxWidth and availableWidth, so the list can fall below minWidth on
        // narrow screens. With the numbers above, growing gives min(1588, 1200) = 1200 and a
        // dialog width of 1500.
        val listCap = minOf(maxWidth, availableWidth)
        val list = minOf(target, listCap).coerceAtLeast(1f)
        val dialog = chrome + list

        return Measurement(listWidth = list, dialogWidth = dialog)
    }
}
