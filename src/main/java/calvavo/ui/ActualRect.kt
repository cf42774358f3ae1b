/*
 * A component's on-screen rectangle as its position reported it: x and y of the bottom-left
 * corner, then width and height.
 */
package calvavo.ui

data class ActualRect(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
)
