/*
 * Holds resolved layout settings as plain floats, defaulting to zero minimums, unbounded maximums,
 * stretch alignment, visible overflow and z-index zero. Overflow and zIndex decide which issues
 * validateLayout reports.
 */
package calvavo.ui

data class LayoutStyle(
    val padding: LayoutInsets = LayoutInsets(),
    val margin: LayoutInsets = LayoutInsets(),
    val gap: Float = 0f,
    val minWidth: Float = 0f,
    val preferredWidth: Float = 0f,
    val maxWidth: Float = Float.POSITIVE_INFINITY,
    val minHeight: Float = 0f,
    val preferredHeight: Float = 0f,
    val maxHeight: Float = Float.POSITIVE_INFINITY,
    val flexGrow: Float = 0f,
    val horizontalAlignment: LayoutAlignment = LayoutAlignment.Stretch,
    val overflow: LayoutOverflow = LayoutOverflow.Visible,
    val zIndex: Int = 0,
)
