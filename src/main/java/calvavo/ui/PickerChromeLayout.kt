/*
 * Turns a column width, a requested column count, a gap and an optional side rail into a
 * PickerChromeGeometry. measure normalizes the constraints and drops columns one at a time while
 * the full width exceeds a finite max width. It then clamps the rail and the results to the space
 * left and places the rail left or right of the results. An infinite max width keeps every
 * requested column at its desired size.
 */
package calvavo.ui

internal object PickerChromeLayout {
    /**
     * Two columns only when they are asked for and single is not forced.
     */
    fun resolveColumns(twoColumns: Boolean, forceSingle: Boolean): Int =
        if (twoColumns && !forceSingle) 2 else 1

    fun measure(
        columnWidth: Float,
        requestedColumns: Int,
        gap: Float,
        rail: OptionalRail,
        constraints: LayoutConstraints = LayoutConstraints(),
    ): PickerChromeGeometry {
        val normalized = constraints.normalized()
        val maxWidth = normalized.maxWidth
        // Widths stay at least 1 and the gap stays non-negative, so the sums below never go
        // negative.
        val column = columnWidth.coerceAtLeast(1f)
        val spacing = gap.coerceAtLeast(0f)
        var columns = requestedColumns.coerceAtLeast(1)
        val desiredRailWidth = rail.width.coerceAtLeast(1f)

        // Drop columns until the results and the rail fit into the width limit.
        if (maxWidth.isFinite()) {
            // Example: column 100, gap 10, visible rail 50, 3 columns, max 300 gives 380, then 2
            // columns gives 270, which fits. The loop stops at one column even if it still
            // overflows.
            while (columns > 1 && desiredWidth(column, spacing, rail, desiredRailWidth, columns) > maxWidth) {
                columns--
            }
        }

        val railWidth = when {
            !rail.visible -> 0f
            // The rail leaves room for one gap and at least 1 unit of results, but never drops
            // below 1.
            maxWidth.isFinite() -> desiredRailWidth.coerceAtMost((maxWidth - spacing - 1f).coerceAtLeast(1f))
            else -> desiredRailWidth
        }
        val railSpacing = if (rail.visible) railWidth + spacing else 0f
        val resultsBudget = if (maxWidth.isFinite()) {
            (maxWidth - railSpacing).coerceAtLeast(1f)
        } else {
            Float.POSITIVE_INFINITY
        }
        val desiredResultsWidth = column * columns + spacing * (columns - 1)
        // Results shrink to the remaining budget when even a single column is too wide.
        val resultsWidth = minOf(desiredResultsWidth, resultsBudget)
        // A left rail sits at 0 and the results start after it and its gap. A right rail follows
        // the results plus one gap.
        val resultsX = if (rail.visible && rail.side == RailSide.LEFT) railSpacing else 0f
        val railX = if (!rail.visible) {
            null
        } else if (rail.side == RailSide.LEFT) {
            0f
        } else {
            resultsX + resultsWidth + spacing
        }

        // fullWidth is the results plus the rail and its gap, or only the results when the rail is
        // hidden.
        return PickerChromeGeometry(
            columns = columns,
            resultsX = resultsX,
            resultsWidth = resultsWidth,
            railX = railX,
            railWidth = if (rail.visible) railWidth else null,
            fullWidth = resultsWidth + railSpacing
        )
    }

    // Full width needed for the given column count, including the rail when it is shown.
    private fun desiredWidth(
        columnWidth: Float,
        gap: Float,
        rail: OptionalRail,
        requestedRailWidth: Float,
        columns: Int
    ): Float = columnWidth * columns +
        gap * (columns - 1) +
        if (rail.visible) requestedRailWidth + gap else 0f
}
