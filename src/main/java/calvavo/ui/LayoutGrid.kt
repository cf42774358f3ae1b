/*
 * Lays out child nodes in a fixed-column grid, filling rows left to right in insertion order.
 * intrinsicSize estimates the grid's size from its children's sizes. measure sets the grid's width
 * and height after measuring each child at the cell width. arrange then places each child by its
 * row and column, and it reads each child's measured height, so measure must run before it.
 */
package calvavo.ui

class LayoutGrid(
  id: String,
  private val columns: Int,
  private val gap: Float = 0f,
  style: LayoutStyle = LayoutStyle(),
) : LayoutNode(id, 0f, style = style) {
  /**
   * Insertion order decides each child's row and column.
   */
  private val children = mutableListOf<LayoutNode>()

  fun add(node: LayoutNode): LayoutNode {
    children += node
    return node
  }

  fun childrenCopy(): List<LayoutNode> = children.toList()

  override fun intrinsicSize(availableWidth: Float): MeasuredSize {
    // A zero or negative column count is treated as one column, so the divisions below never
    // divide by zero.
    val safeColumns = columns.coerceAtLeast(1)
    val childSizes = children.map { it.intrinsicSize(availableWidth / safeColumns) }
    val rows = childSizes.chunked(safeColumns)
    // Spacing uses the larger of the constructor gap and the style gap, and n columns have n minus
    // one gaps between them.
    val horizontalGap = maxOf(gap, style.gap) * (safeColumns - 1)
    val verticalGap = maxOf(gap, style.gap) * (rows.size - 1).coerceAtLeast(0)
    val minWidth = (childSizes.maxOfOrNull { it.minWidth } ?: 0f) * safeColumns + horizontalGap + style.padding.horizontal
    val preferredWidth = (childSizes.maxOfOrNull { it.preferredWidth } ?: 0f) * safeColumns + horizontalGap + style.padding.horizontal
    val minHeight = rows.sumOf { row -> row.maxOfOrNull { it.minHeight }?.toDouble() ?: 0.0 }.toFloat() + verticalGap + style.padding.vertical
    val preferredHeight = rows.sumOf { row -> row.maxOfOrNull { it.preferredHeight }?.toDouble() ?: 0.0 }.toFloat() + verticalGap + style.padding.vertical
    return MeasuredSize(
      minWidth = minWidth.coerceAtLeast(style.minWidth),
      preferredWidth = preferredWidth.coerceIn(style.minWidth, style.maxWidth),
      minHeight = minHeight.coerceAtLeast(style.minHeight),
      preferredHeight = preferredHeight.coerceIn(style.minHeight, style.maxHeight),
    )
  }

  override fun measure(width: Float) {
    val safeColumns = columns.coerceAtLeast(1)
    val effectiveGap = maxOf(gap, style.gap)
    rect.width = resolveMeasuredWidth(width)
    // Example: width 200, horizontal padding 10, gap 5 and 3 columns give (200 - 10 - 10) / 3 = 60
    // per cell.
    val cellWidth = ((rect.width - style.padding.horizontal - effectiveGap * (safeColumns - 1)).coerceAtLeast(1f)) / safeColumns
    children.forEach { it.measure(cellWidth) }
    val rowHeights = children.chunked(safeColumns).sumOf { row -> row.maxOfOrNull { it.rect.height }?.toDouble() ?: 0.0 }.toFloat()
    // Integer division rounds the row count up, so 5 children in 2 columns make 3 rows and 2 row
    // gaps.
    val rowGap = effectiveGap * ((children.size + safeColumns - 1) / safeColumns - 1).coerceAtLeast(0)
    rect.height = rowHeights + rowGap + style.padding.vertical
  }

  override fun arrange(x: Float, y: Float, width: Float) {
    // first = resolved x, second = resolved width
    val resolved = resolveHorizontal(x, width)
    this.rect.x = resolved.first
    this.rect.y = y
    this.rect.width = resolved.second
    val safeColumns = columns.coerceAtLeast(1)
    val effectiveGap = maxOf(gap, style.gap)
    val cellWidth = ((this.rect.width - style.padding.horizontal - effectiveGap * (safeColumns - 1)).coerceAtLeast(1f)) / safeColumns
    // Each row starts below the tallest child of every earlier row, as measure summed them.
    val rowTops = children.chunked(safeColumns).runningFold(0f) { top, row -> top + (row.maxOfOrNull { it.rect.height } ?: 0f) + effectiveGap }
    children.forEachIndexed { index, child ->
      val row = index / safeColumns
      val column = index % safeColumns
      child.arrange(
        x = this.rect.x + style.padding.left + column * (cellWidth + effectiveGap) + child.style.margin.left,
        y = y + style.padding.top + rowTops[row] + child.style.margin.top,
        width = (cellWidth - child.style.margin.horizontal).coerceAtLeast(1f),
      )
    }
  }
}
