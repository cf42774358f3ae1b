/*
 * Stores optional minimum, preferred and maximum sizes per axis, where null means unset, plus a
 * grow weight defaulting to zero.
 */
package calvavo.ui

data class LayoutSizeSpec(
    val minWidth: LayoutMetricValue? = null,
    val preferredWidth: LayoutMetricValue? = null,
    val maxWidth: LayoutMetricValue? = null,
    val minHeight: LayoutMetricValue? = null,
    val preferredHeight: LayoutMetricValue? = null,
    val maxHeight: LayoutMetricValue? = null,
    val growWeight: Float = 0f,
)
