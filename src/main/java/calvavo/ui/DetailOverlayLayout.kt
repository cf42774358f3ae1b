/*
 * Works out where the square close button sits at the right end of a one-row strip of the given
 * width, in coordinates relative to the strip's origin.
 */
package calvavo.ui

internal object DetailOverlayLayout {
    fun close(width: Float, metrics: ResponsiveMetrics): LayoutRect = LayoutRow("detail-actions").let { row ->
        val size = metrics.rowHeight
        // The growing spacer takes all spare width, which pushes the fixed square close node to
        // the far right.
        row.add(
            LayoutNode(
                "detail-actions-spacer",
                size,
                style = LayoutStyle(minHeight = size, maxHeight = size, flexGrow = 1f)
            )
        )
        val close = row.add(
            LayoutNode(
                "detail-close",
                size,
                style = LayoutStyle(
                    minWidth = size,
                    preferredWidth = size,
                    maxWidth = size,
                    minHeight = size,
                    preferredHeight = size,
                    maxHeight = size
                )
            )
        )
        row.measure(LayoutConstraints(maxWidth = width, maxHeight = size))
        row.arrange(0f, 0f, width)
        close.rect.copy()
    }
}
