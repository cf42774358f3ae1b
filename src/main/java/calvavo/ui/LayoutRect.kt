/*
 * A laid-out rectangle in panel units: x and y of its top-left corner inside the parent, then its
 * width and height.
 */
package calvavo.ui

data class LayoutRect(
    var x: Float = 0f,
    var y: Float = 0f,
    var width: Float = 0f,
    var height: Float = 0f,
)
