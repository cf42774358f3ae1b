/*
 * A laid-out rectangle in panel units: x and y of its top-left corner inside the parent, then its
 * width and height.
 */
package calvavo.ui

data class LayoutRect(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
)
