/*
 * Lays children out left to right inside padding and gaps. When any child has a positive flexGrow,
 * measure starts growing children at their minimum, takes overflow back proportionally and shares
 * spare width by flexGrow. When no child grows, it splits the inner width equally. arrange then
 * moves a cursor across the row, using the widths that measure left in each child's rect.
 */
package calvavo.ui

import kotlin.math.max
import kotlin.math.min

class LayoutRow(
    id: String,
    private val gap: Float = 0f,
    private val padding: Float = 0f
) : LayoutNode(id, 0f) {
    private val children = mutableListOf<LayoutNode>()

    /**
     * Returns the added node. Insertion order is layout order.
     */
    fun add(node: LayoutNode): LayoutNode = node.also { children.add(it) }

    fun childrenCopy(): List<LayoutNode> = children.toList()

    override fun intrinsicSize(availableWidth: Float): MeasuredSize {
        val childSizes = children.map { it.intrinsicSize(availableWidth) }
        val gapWidth = max(gap, style.gap) * (children.size - 1).coerceAtLeast(0)
        val horizontalChrome = padding * 2f + style.padding.horizontal + gapWidth
        val verticalChrome = padding * 2f + style.padding.vertical
        return MeasuredSize(
            minWidth = (childSizes.sumOf { it.minWidth.toDouble() }.toFloat() + horizontalChrome)
                .coerceAtLeast(style.minWidth),
            preferredWidth = (childSizes.sumOf { it.preferredWidth.toDouble() }.toFloat() + horizontalChrome)
                .coerceIn(style.minWidth, style.maxWidth),
            minHeight = ((childSizes.maxOfOrNull { it.minHeight } ?: 0f) + verticalChrome)
                .coerceAtLeast(style.minHeight),
            preferredHeight = ((childSizes.maxOfOrNull { it.preferredHeight } ?: 0f) + verticalChrome)
                .coerceIn(style.minHeight, style.maxHeight)
        )
    }

    override fun measure(width: Float) {
        rect.width = resolveMeasuredWidth(width)
        val gapWidth = max(gap, style.gap) * (children.size - 1).coerceAtLeast(0)
        // Example: width 300, padding 10, three children and gap 5 give 300 - 20 - 10 = 270, with
        // no style padding.
        val innerAvailable = rect.width - padding * 2f - style.padding.horizontal - gapWidth
        val totalGrow = children.fold(0f) { sum, child -> sum + child.style.flexGrow.coerceAtLeast(0f) }
        if (totalGrow > 0f) {
            var consumed = 0f
            children.forEach { child ->
                if (child.style.flexGrow > 0f) {
                    // Growing children start at their minimum, at least 1. They gain width only in
                    // the free-space step below.
                    child.measure(child.style.minWidth.coerceAtLeast(1f))
                } else {
                    // Non-growing children are measured against the inner width less their
                    // margins, the most the row can give them.
                    child.measure((innerAvailable - child.style.margin.horizontal).coerceAtLeast(1f))
                }
                consumed += child.rect.width + child.style.margin.horizontal
            }

            var overflow = (consumed + padding * 2f + style.padding.horizontal + gapWidth - rect.width).coerceAtLeast(0f)
            if (overflow > 0f) {
                // Shrink children that are wider than their minimum until the overflow is absorbed.
                val shrinkable = children.filter { child ->
                    val minWidth = child.style.minWidth.coerceAtLeast(1f)
                    child.rect.width > minWidth
                }
                var remainingShrink = shrinkable.sumOf {
                    (it.rect.width - it.style.minWidth.coerceAtLeast(1f)).toDouble()
                }.toFloat()
                shrinkable.forEachIndexed { index, child ->
                    if (overflow <= 0f || remainingShrink <= 0f) return@forEachIndexed
                    val minWidth = child.style.minWidth.coerceAtLeast(1f)
                    val shrinkCapacity = child.rect.width - minWidth
                    // Each child takes its capacity's share of the overflow still left, and the
                    // last child takes the rest, capped at its capacity. Overflow 30 with
                    // capacities 40 and 20 takes 20, then 10. If capacity runs out, the children
                    // stay at their minimum.
                    val desired = if (index == shrinkable.lastIndex) {
                        overflow
                    } else {
                        overflow * shrinkCapacity / remainingShrink
                    }
                    val amount = min(shrinkCapacity, desired)
                    // The child is measured again at the narrower width, so its height follows.
                    child.measure(child.rect.width - amount)
                    overflow -= amount
                    remainingShrink -= shrinkCapacity
                }
                consumed = children.sumOf { (it.rect.width + it.style.margin.horizontal).toDouble() }.toFloat()
            }

            // Spare inner width goes to growing children by their flexGrow share. A negative
            // flexGrow counts as 0 in totalGrow and gets nothing.
            val free = (innerAvailable - consumed).coerceAtLeast(0f)
            children.filter { it.style.flexGrow > 0f }.forEach { child ->
                child.rect.width += free * (child.style.flexGrow / totalGrow)
            }
        } else {
            // Both operands are floored at 1, so an empty row never divides by zero.
            val childWidth = innerAvailable.coerceAtLeast(1f) / children.size.coerceAtLeast(1)
            children.forEach {
                it.measure(childWidth)
                // This overwrites whatever width the child chose, so the child's own min, max and
                // preferred widths do not apply here.
                it.rect.width = childWidth
            }
        }
        // An empty row's height is padding * 2 alone, without style.padding.vertical.
        rect.height = children.maxOfOrNull { it.rect.height + it.style.margin.vertical }
            ?.plus(padding * 2f + style.padding.vertical)
            ?: (padding * 2f)
    }

    override fun arrange(x: Float, y: Float, width: Float) {
        val horizontal = resolveHorizontal(x, width)
        rect.x = horizontal.first
        rect.y = y
        rect.width = horizontal.second
        val gapWidth = max(gap, style.gap)
        var current = rect.x + padding + style.padding.left
        children.forEach { child ->
            child.arrange(
                current + child.style.margin.left,
                y + padding + style.padding.top + child.style.margin.top,
                (child.rect.width - child.style.margin.horizontal).coerceAtLeast(1f)
            )
            // This reads child.rect.width after child.arrange, which may have changed it through
            // alignment. gapWidth here is a single gap.
            current += child.rect.width + child.style.margin.horizontal + gapWidth
        }
    }
}
