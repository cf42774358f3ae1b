/*
 * Stacks child nodes top to bottom, insetting them by both the constructor padding and the style
 * padding and spacing them by the larger of the two gaps. intrinsicSize reports sizes from the
 * children's own intrinsic sizes. measure sets each child's size and sums the heights, and arrange
 * places children using those stored heights, so measure must run before arrange.
 */
package calvavo.ui

class LayoutColumn(
    id: String,
    private val gap: Float = 0f,
    private val padding: Float = 0f
) : LayoutNode(
    id, 0f
) {

    /**
     * Insertion order is the top-to-bottom order; duplicate ids are allowed, and node() returns
     * the first match.
     */
    private val children = mutableListOf<LayoutNode>()

    fun add(node: LayoutNode): LayoutNode {
        children += node
        return node
    }

    fun node(id: String): LayoutNode? {
        return children.firstOrNull { it.id == id }
    }

    /**
     * Returns a snapshot, so later add calls do not appear in it.
     */
    fun childrenCopy(): List<LayoutNode> = children.toList()

    override fun intrinsicSize(availableWidth: Float): MeasuredSize {
        val innerWidth = (availableWidth - padding * 2f - style.padding.horizontal).coerceAtLeast(0f)
        val childSizes = children.map { it.intrinsicSize(innerWidth) }
        val effectiveGap = maxOf(gap, style.gap)
        val chrome = padding * 2f + style.padding.horizontal
        // Gaps sit only between children: three children with gap 8 add 16, and with no children
        // the count is held at 0 instead of -1.
        val verticalChrome = padding * 2f + style.padding.vertical + effectiveGap * (children.size - 1).coerceAtLeast(0)

        // Width is the widest child plus chrome, or chrome alone when empty; height is the
        // children's sum plus vertical chrome.
        return MeasuredSize(
            minWidth = childSizes.maxOfOrNull { it.minWidth + chrome }?.coerceAtLeast(style.minWidth) ?: chrome.coerceAtLeast(style.minWidth),
            preferredWidth = childSizes.maxOfOrNull { it.preferredWidth + chrome }?.coerceIn(style.minWidth, style.maxWidth) ?: chrome.coerceIn(style.minWidth, style.maxWidth),
            minHeight = (childSizes.sumOf { it.minHeight.toDouble() }.toFloat() + verticalChrome).coerceAtLeast(style.minHeight),
            preferredHeight = (childSizes.sumOf { it.preferredHeight.toDouble() }.toFloat() + verticalChrome).coerceIn(style.minHeight, style.maxHeight)
        )
    }

    override fun measure(width: Float) {
        rect.width = resolveMeasuredWidth(width)
        val effectiveGap = maxOf(gap, style.gap)
        var contentHeight = padding + style.padding.top

        for (index in children.indices) {
            val child = children[index]
            child.measure((rect.width - padding * 2f - style.padding.horizontal - child.style.margin.horizontal).coerceAtLeast(1f))
            // Each child adds its vertical margins and gapAfter as well as its height.
            contentHeight += child.style.margin.vertical + child.rect.height + child.gapAfter
            if (index != children.lastIndex) {
                contentHeight += effectiveGap
            }
        }

        rect.height = (contentHeight + padding + style.padding.bottom).coerceIn(style.minHeight, style.maxHeight)
    }

    // Measures, then hands any leftover height to the children in proportion to their flex grow.
    fun measure(width: Float, height: Float) {
        measure(width)
        val remaining = (height - rect.height).coerceAtLeast(0f)
        // Negative grow counts as zero, and such children get no share.
        val totalGrow = children.fold(0f) { acc, child -> acc + child.style.flexGrow.coerceAtLeast(0f) }
        if (totalGrow > 0f && remaining > 0f) {
            for (child in children) {
                if (child.style.flexGrow > 0f) {
                    // With 100 left over and grows 1 and 3, the children gain 25 and 75.
                    child.rect.height += remaining * (child.style.flexGrow / totalGrow)
                }
            }
        }
        // The column never ends shorter than the requested height, even past style.maxHeight.
        rect.height = maxOf(rect.height, height)
    }

    override fun arrange(x: Float, y: Float, width: Float) {
        val horizontal = resolveHorizontal(x, width)
        rect.x = horizontal.first
        rect.y = y
        rect.width = horizontal.second

        val effectiveGap = maxOf(gap, style.gap)
        var cursorY = y + padding + style.padding.top
        for (index in children.indices) {
            val child = children[index]
            cursorY += child.style.margin.top
            child.arrange(
                rect.x + padding + style.padding.left + child.style.margin.left,
                cursorY,
                rect.width - padding * 2f - style.padding.horizontal - child.style.margin.horizontal
            )
            // Advances by the same terms that measure summed, so placement matches the measured
            // height.
            cursorY += child.rect.height + child.gapAfter + child.style.margin.bottom
            if (index != children.lastIndex) {
                cursorY += effectiveGap
            }
        }
    }
}
