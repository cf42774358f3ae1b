/*
 * Places the toolbar rectangle at the full chrome width from left, or, when resultsOnly, offset by
 * resultsX and sized to the results width; the height is raised to at least 1.
 */
package calvavo.ui

internal object PickerToolbarLayout {
    fun measure(
        chrome: PickerChromeGeometry,
        left: Float,
        top: Float,
        height: Float,
        resultsOnly: Boolean
    ): LayoutRect = LayoutRect(
        x = left + if (resultsOnly) chrome.resultsX else 0f,
        y = top,
        width = if (resultsOnly) chrome.resultsWidth else chrome.fullWidth,
        height = height.coerceAtLeast(1f)
    )
}
