/*
 * Pairs a minimum and a preferred value for width and height.
 */
package calvavo.ui

data class MeasuredSize(
    val minWidth: Float,
    val preferredWidth: Float,
    val minHeight: Float,
    val preferredHeight: Float,
)
