/*
 * Turns an optional size spec into one concrete width. It scales literal values, resolves a few
 * named references, and clamps the preferred width between the min and the max.
 */
package calvavo.ui

object LayoutMetricResolver {
  /**
   * Literals are multiplied by the scale, while unknown reference names and null use the given
   * fallback.
   */
  private fun value(metric: LayoutMetricValue?, metrics: ResponsiveMetrics, fallback: Float): Float {
    return when (metric) {
      is LayoutMetricValue.Literal -> metric.value * metrics.scale
      is LayoutMetricValue.Reference -> when (metric.name) {
        "picker.sidebar.minWidth" -> LayoutDefinitions.pickerSidebarMinWidth
        "picker.sidebar.maxWidth" -> LayoutDefinitions.pickerSidebarMaxWidth
        "picker.sidebar.preferredWidth" -> LayoutDefinitions.pickerSidebarPreferredWidth * metrics.scale
        else -> fallback
      }
      null -> fallback
    }
  }

  fun width(
    size: LayoutSizeSpec?,
    metrics: ResponsiveMetrics,
    fallbackMin: Float,
    fallbackPreferred: Float,
    fallbackMax: Float,
  ): Float {
    val minWidth = value(size?.minWidth, metrics, fallbackMin).coerceAtLeast(1f)
    // The max is raised to at least the min, so the clamp below always gets a valid range.
    val maxWidth = value(size?.maxWidth, metrics, fallbackMax).coerceAtLeast(minWidth)
    val preferredWidth = value(size?.preferredWidth, metrics, fallbackPreferred * metrics.scale)
    return preferredWidth.coerceIn(minWidth, maxWidth)
  }
}
