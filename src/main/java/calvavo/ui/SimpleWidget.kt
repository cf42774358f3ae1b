/*
 * Adapts a lambda into a Widget by forwarding both render arguments unchanged to renderFn.
 */
package calvavo.ui

class SimpleWidget(
    override val node: LayoutNode,
    private val renderFn: (FilterRow, LayoutNode) -> Unit
) : Widget {
    override fun render(side: FilterRow, node: LayoutNode) = renderFn(side, node)
}
