/*
 * Holds the left, bottom, right and top edges of a table viewport.
 */
package calvavo.ui

data class NativeTableViewport(
    val left: Float,
    val bottom: Float,
    val right: Float,
    val top: Float
)
