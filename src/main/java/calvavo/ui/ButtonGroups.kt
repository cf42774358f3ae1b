/*
 * Builds a grid of count button nodes named id-index, all of the given height and spaced by the
 * metrics' button gap.
 */
package calvavo.ui

fun ResponsiveMetrics.buttonGrid(id: String, count: Int, columns: Int, height: Float = rowHeight, style: LayoutStyle = LayoutStyle()): LayoutGrid =
	LayoutGrid(id, columns, buttonGap, style).apply { repeat(count) { index -> add(LayoutNode("$id-$index", height)) } }
