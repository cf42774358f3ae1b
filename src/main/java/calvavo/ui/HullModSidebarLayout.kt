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
        root.add(LayoutNode("typeHeading", preferredHeight = headingHeight))
        // The types, search and modes nodes use sectionGap. The source tabs and hint use
        // contentGap.
        root.add(LayoutNode("types", preferredHeight = typeHeight, gapAfter = sectionGap))
        root.add(LayoutNode("search", preferredHeight = rowHeight, gapAfter = sectionGap))
        root.add(LayoutNode("modes", preferredHeight = rowHeight, gapAfter = sectionGap))
        root.add(LayoutNode("sourceTabs", preferredHeight = rowHeight, gapAfter = contentGap))
        root.add(LayoutNode("sourceHint", preferredHeight = hintHeight, gapAfter = contentGap))
        // The grow weight lets this section take the height the fixed sections leave unused. Its
        // minHeight keeps at least one row.
        val source = root.add(LayoutNode(
            "source", preferredHeight = rowHeight,
            style = LayoutStyle(minHeight = rowHeight, flexGrow = 1f)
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
