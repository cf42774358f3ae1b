/*
 * Collects widgets into a LayoutColumn, measures and arranges that column, then renders each
 * widget into a filter row section. Every widget must be added before either measure call, because
 * add throws once measurement has started.
 */
package calvavo.ui

class PanelLayout(
    private val gap: Float = LayoutDefinitions.sidebarGap,
    private val padding: Float = 0f
) {
    private val column = LayoutColumn("panel", gap, padding)
    private val widgets = mutableListOf<Widget>()
    private var measured = false

    val rect: LayoutRect get() = column.rect

    internal fun add(widget: Widget): Widget {
        // Throws IllegalStateException after any measure call, since measured is never reset.
        check(!measured) { "Panel slots must be registered before measurement" }
        column.add(widget.node)
        widgets += widget
        return widget
    }

    fun measure(width: Float, height: Float? = null) {
        measured = true
        if (height == null) column.measure(width) else column.measure(width, height)
    }

    internal fun measure(constraints: LayoutConstraints): MeasuredSize {
        measured = true
        return column.measure(constraints)
    }

    fun arrange(width: Float) {
        // Places the column at the origin, giving each widget node its rect.
        column.arrange(0f, 0f, width)
    }

    fun insert(side: FilterRow) {
        widgets.forEach { widget ->
            val rect = widget.node.rect
            val section = side.section(rect)
            // Builds a fresh node fixed to the arranged width and height and positioned at 0,0, so
            // the widget renders at its own size without its column offset.
            val node = LayoutNode(widget.node.id, rect.height, widget.node.gapAfter, widget.node.style)
            node.measure(LayoutConstraints(rect.width, rect.width, rect.height, rect.height))
            node.arrange(0f, 0f, rect.width)
            widget.render(section, node)
        }
    }
}
