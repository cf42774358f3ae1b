/*
 * A metric is either a fixed number or a reference looked up by name.
 */
package calvavo.ui

sealed class LayoutMetricValue {
  data class Literal(val value: Float) : LayoutMetricValue()
  data class Reference(val name: String) : LayoutMetricValue()
}
