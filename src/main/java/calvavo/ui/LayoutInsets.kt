/*
 * Holds a width for each side, plus summed horizontal and vertical totals.
 */
package calvavo.ui

data class LayoutInsets(
  val left: Float = 0f,
  val top: Float = 0f,
  val right: Float = 0f,
  val bottom: Float = 0f,
) {
  val horizontal: Float get() = left + right
  val vertical: Float get() = top + bottom
}
