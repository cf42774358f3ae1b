/*
 * Builds the picker's starting measure context from the screen size. It gives the dialog's maximum
 * width and height after side padding and bottom margin, plus a sidebar width resolved from an
 * optional rail size.
 */
package calvavo.ui

internal object PickerRootLayout {
    fun measure(
        screenWidth: Float,
        screenHeight: Float,
        railSize: LayoutSizeSpec? = null
    ): PickerMeasureContext {
        // Zero or negative screen sizes are raised to 1, so no later size becomes zero or
        // negative.
        val safeScreenWidth = screenWidth.coerceAtLeast(1f)
        val safeScreenHeight = screenHeight.coerceAtLeast(1f)
        val metrics = ResponsiveMetrics.forScreen(safeScreenWidth, safeScreenHeight)
        // For example, a 1920 screen with padding 20 gives a dialog 1880 wide.
        val actualDialogWidth = (safeScreenWidth - metrics.padding * 2f).coerceAtLeast(1f)
        val actualDialogHeight = (safeScreenHeight - metrics.safeBottom).coerceAtLeast(1f)
        val constraints = LayoutConstraints(
            maxWidth = actualDialogWidth,
            maxHeight = actualDialogHeight
        )
        // The resolved width is capped at the dialog width, so the sidebar never exceeds it.
        val sidebarWidth = LayoutMetricResolver.width(
            railSize,
            metrics,
            LayoutDefinitions.pickerSidebarMinWidth,
            LayoutDefinitions.pickerSidebarPreferredWidth,
            LayoutDefinitions.pickerSidebarMaxWidth
        ).coerceAtMost(constraints.maxWidth)
        return PickerMeasureContext(
            screenWidth = safeScreenWidth,
            screenHeight = safeScreenHeight,
            constraints = constraints,
            metrics = metrics,
            sidebarWidth = sidebarWidth
        )
    }
}
