/*
 * Draws a section heading across the rectangle that layout gives its node.
 */
package calvavo.ui

class HeadingWidget(
    private val text: String,
) : Widget {
    /**
     * The id is made unique per instance from its identity hash. The height is fixed, so layout
     * only chooses the width.
     */
    override val node: LayoutNode = LayoutNode(
        "heading-${System.identityHashCode(this)}",
        LayoutDefinitions.sectionHeadingHeight,
        0f,
    )

    override fun render(side: FilterRow, node: LayoutNode) {
        val r = node.rect
        val tt = side.panel.createUIElement(r.width, r.height, false)
        NativeControls.heading(tt, text)
        tt.position.setSize(r.width, r.height)
        // The element is sized to the rect before it is added and pinned at the rect's top-left
        // corner.
        side.panel.addUIElement(tt).inTL(r.x, r.y)
    }
}
