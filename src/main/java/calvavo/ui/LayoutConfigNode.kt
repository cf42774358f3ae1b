/*
 * Describes a layout as a sealed tree of nodes: each variant carries an id, a size spec and a list
 * of child nodes, so rows, columns, scrolls, grids and overlays can nest one another and end in
 * picker slots.
 */
package calvavo.ui

internal sealed class LayoutConfigNode {
    abstract val id: String
    abstract val size: LayoutSizeSpec
    /**
     * Every variant overrides this through its constructor, and Slot is the only one whose
     * children may be left out, falling back to an empty list.
     */
    open val children: List<LayoutConfigNode> = emptyList()

    data class Row(
        override val id: String,
        override val size: LayoutSizeSpec,
        override val children: List<LayoutConfigNode>
    ) : LayoutConfigNode()

    data class Column(
        override val id: String,
        override val size: LayoutSizeSpec,
        override val children: List<LayoutConfigNode>
    ) : LayoutConfigNode()

    data class Scroll(
        override val id: String,
        override val size: LayoutSizeSpec,
        override val children: List<LayoutConfigNode>
    ) : LayoutConfigNode()

    /**
     * Only Grid adds a column count next to its children.
     */
    data class Grid(
        override val id: String,
        val columns: Int,
        override val size: LayoutSizeSpec,
        override val children: List<LayoutConfigNode>
    ) : LayoutConfigNode()

    data class Overlay(
        override val id: String,
        override val size: LayoutSizeSpec,
        override val children: List<LayoutConfigNode>
    ) : LayoutConfigNode()

    data class Slot(
        override val id: String,
        val slot: PickerSlot,
        override val size: LayoutSizeSpec,
        val columns: Int? = null,
        val heading: Boolean? = null,
        override val children: List<LayoutConfigNode> = emptyList()
    ) : LayoutConfigNode()
}
