/*
 * Insets one child by a fixed padding on all four sides.
 */
package calvavo.ui

class LayoutPadding(
    id: String,
    private val child: LayoutNode,
    private val padding: Float
) : LayoutNode(id, 0f) {
    override fun measure(width: Float) {
        // The width is floored at 1. Width 100 with padding 10 measures the child at 80 and adds
        // 20 to its height.
        child.measure((width - padding * 2f).coerceAtLeast(1f))
        rect.width = width
        rect.height = child.rect.height + padding * 2f
    }

    override fun arrange(x: Float, y: Float, width: Float) {
        rect.x = x
        rect.y = y
        rect.width = width
        child.arrange(x + padding, y + padding, width - padding * 2f)
    }
}
