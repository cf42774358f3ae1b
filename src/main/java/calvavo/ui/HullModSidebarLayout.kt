/*
 * Stacks the sidebar sections in one column. That column is measured against the given width and
 * height, then arranged from the origin. The caller receives only where the final source section
 * lands, which is the only node with a grow weight.
 */
package calvavo.ui

object HullModSidebarLayout {
    fun measure(
        width: Float,
        height: Float,
        typeHeight: Float,
        rowHeight: Float,
        headingHeight: Float,
        hintHeight: Float,
        sectionGap: Float,
        contentGap: Float
    ): HullModSidebarBounds {
        val root = LayoutColumn("hullmodSidebar")
        root.add(LayoutNode("typeHeading", intrinsicHeight = headingHeight))
        // The types, search and modes nodes use sectionGap. The source tabs and hint use
        // contentGap.
        root.add(LayoutNode("types", intrinsicHeight = typeHeight, gap = sectionGap))
        root.add(LayoutNode("search", intrinsicHeight = rowHeight, gap = sectionGap))
        root.add(LayoutNode("modes", intrinsicHeight = rowHeight, gap = sectionGap))
        root.add(LayoutNode("sourceTabs", intrinsicHeight = rowHeight, gap = contentGap))
        root.add(LayoutNode("sourceHint", intrinsicHeight = hintHeight, gap = contentGap))
        // The grow weight lets this section take the height the fixed sections leave unused. Its
        // minHeight keeps at least one row.
        val source = root.add(LayoutNode(
            "source", intrinsicHeight = rowHeight,
            style = LayoutStyle(minHeight = rowHeight, growWeight = 1f)
        ))
        // The column is measured before it is arranged. source.rect is read only after both steps.
        root.measure(width, height)
        root.arrange(0f, 0f, width)
        return HullModSidebarBounds(
            sourceTop = source.rect.y,
            sourceHeight = source.rect.height
        )
    }
}
