/*
 * Plans the HullMod picker dialog. It first fixes the height from the viewport and screen, then
 * fits a sidebar width, then asks HullModGeometry for the list width. measure returns null
 * whenever the body height, the sidebar or the table would be too small. A plan is therefore only
 * built when every region has room.
 */
package calvavo.ui

import kotlin.ranges.coerceAtLeast

/**
 * Holds the dialog size, the sidebar and table rectangles placed below tableTopInset, and the
 * margin used to produce them.
 */
data class HullModLayoutPlan(
    val dialogWidth: Float,
    val dialogHeight: Float,
    val sidebarBounds: LayoutRect,
    val tableBounds: LayoutRect,
    val margin: Float
) {
    companion object {
        fun measure(
            context: PickerMeasureContext,
            sidebarLeftInset: Float,
            tableRightInset: Float,
            tableTopInset: Float,
            minimumTableContentWidth: Float,
            maximumHeight: Boolean
        ): HullModLayoutPlan? {
            val metrics = context.metrics
            // The margin is the metrics padding, but never less than 16.
            val margin = metrics.padding.coerceAtLeast(16f)
            val viewportHeight = context.viewport(0f, 0f, 0f, maximumHeight).measure()
            // Preserve the available window margin even if the engine measures a larger viewport.
            val heightCap = (context.screenHeight - margin * 2f).coerceAtLeast(1f)
            val height = minOf(viewportHeight, heightCap)
            // The body is the part under the top inset and above the scaled bottom padding. Both
            // rectangles share this height.
            val bodyHeight = height - tableTopInset -
                LayoutDefinitions.pickerContentBottomPadding * metrics.scale
            if (bodyHeight <= 1f) return null
            val defaultWidth = HullModGeometry.sidebarWidth(
                LayoutDefinitions.hullModSidebarPreferredWidth,
                LayoutDefinitions.hullModSidebarMinWidth,
                LayoutDefinitions.hullModSidebarMaxWidth
            )
            val gap = metrics.gutter
            // This is the room left for the sidebar once margins, both insets, the gap, the
            // minimum table content width and one extra unit are taken off.
            val availableSidebarWidth = context.screenWidth - margin * 2f -
                sidebarLeftInset - tableRightInset - gap - minimumTableContentWidth - 1f
            if (availableSidebarWidth < LayoutDefinitions.hullModSidebarMinWidth) return null
            // The sidebar keeps its clamped default width unless the remaining room is narrower.
            val sidebarWidth = minOf(defaultWidth, availableSidebarWidth)
            val minimumSidebarContentWidth = LayoutDefinitions.sidebarScrollbarGutter +
                LayoutDefinitions.sidebarScrollContentInset
            // The sidebar must be wider than its scrollbar gutter plus its content inset.
            if (sidebarWidth <= minimumSidebarContentWidth) return null
            // The list range and grow weight use their defaults here. The list check against
            // minimumTableContentWidth happens afterwards.
            val geometry = HullModGeometry.measure(
                context.screenWidth,
                sidebarLeftInset,
                tableRightInset,
                sidebarWidth,
                gap,
                margin,
                LayoutDefinitions.hullModListPreferredWidth,
                metrics.scale
            )
            if (geometry.listWidth <= minimumTableContentWidth) return null
            // The table starts right after the sidebar and the gap, at the same top inset.
            return HullModLayoutPlan(
                dialogWidth = geometry.dialogWidth,
                dialogHeight = height,
                sidebarBounds = LayoutRect(
                    sidebarLeftInset, tableTopInset,
                    sidebarWidth, bodyHeight
                ),
                tableBounds = LayoutRect(
                    sidebarLeftInset + sidebarWidth + gap, tableTopInset,
                    geometry.listWidth, bodyHeight
                ),
                margin = margin
            )
        }
    }
}
