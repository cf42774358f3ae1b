/*
 * Records a layout problem as a node name, a kind and detail text.
 */
package calvavo.ui

data class LayoutIssue(
  val node: String,
  val kind: String,
  val detail: String,
)
