/*
 * UI element that exposes a layout node and renders against a FilterRow.
 */
package calvavo.ui

internal interface Widget {
    val node: LayoutNode
    fun render(side: FilterRow, node: LayoutNode)
}
