/*
 * Lays one child over the overlay's full width and origin and takes the child's height. The
 * overlay's own style is not used.
 */
package calvavo.ui

class LayoutOverlay(
    id: String,
    private val child: LayoutNode
) : LayoutNode(id, 0f) {
    override fun measure(width: Float) {
        child.measure(width)
        rect.width = width
        rect.height = child.rect.height
    }

    override fun arrange(x: Float, y: Float, width: Float) {
        rect.x = x
        rect.y = y
        rect.width = width
        child.arrange(x, y, width)
    }
}
