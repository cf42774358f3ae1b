/*
 * The layout choices that PickerLayoutSpecs derives for one picker kind and preset: where the rail
 * sits and when it shows, where the filters go, the toolbar scope, filter composition, result
 * width, the declared slots in tree order, and the tree itself for per-group settings.
 */
package calvavo.ui

internal data class PickerLayoutSpec(
    val id: String,
    val usesFixedFilters: Boolean,
    val railSide: RailSide,
    val railVisibility: RailVisibility,
    val filterPlacement: FilterPlacement,
    val toolbarScope: ToolbarScope,
    val filterComposition: FilterComposition,
    val resultWidthProfile: ResultWidthProfile,
    val slots: List<PickerSlot>,
    val tree: PickerLayoutTree,
) {
    val filtersAboveResults: Boolean get() = filterPlacement == FilterPlacement.ABOVE_RESULTS

    /** With a toggled rail, the source panel is opened and closed by its toggle button. */
    val sourceIsToggle: Boolean get() = railVisibility == RailVisibility.TOGGLE

    fun railVisible(sourcePanelOpen: Boolean): Boolean =
        railVisibility == RailVisibility.ALWAYS || sourcePanelOpen

    /** The size the tree declares for the rail slot, or null without one. */
    val railSize: LayoutSizeSpec? get() = LayoutSchemaParser.findSlot(tree.root, PickerSlot.RAIL)?.size

    val forceSingleColumn: Boolean get() = filterComposition == FilterComposition.ALT_SINGLE_COLUMN

    val usesAltComposition: Boolean get() = filterComposition == FilterComposition.ALT_SINGLE_COLUMN

    val toolbarResultsOnly: Boolean get() = toolbarScope == ToolbarScope.RESULTS

    /** The result header starts at the top of the body. */
    fun resultHeaderTop(bodyTop: Float): Float = bodyTop

    /** True when one row of the tree holds both slots side by side. */
    fun combines(first: PickerSlot, second: PickerSlot): Boolean = sharesRow(tree.root, first, second)

    /** The filter groups declared inside [container], depth first in tree order. */
    fun filterGroups(container: PickerSlot): List<PickerFilterGroup> =
        LayoutSchemaParser.findSlot(tree.root, container)?.children.orEmpty().flatMap(::slotsIn)
            .map { PickerFilterGroup(it.slot, it.columns, it.heading) }

    private fun slotsIn(node: LayoutConfigNode): List<LayoutConfigNode.Slot> =
        listOfNotNull(node as? LayoutConfigNode.Slot) + node.children.flatMap(::slotsIn)

    private fun sharesRow(node: LayoutConfigNode, first: PickerSlot, second: PickerSlot): Boolean =
        (node is LayoutConfigNode.Row && node.children.any { (it as? LayoutConfigNode.Slot)?.slot == first } &&
            node.children.any { (it as? LayoutConfigNode.Slot)?.slot == second }) ||
            node.children.any { sharesRow(it, first, second) }

    /** The column count and heading flag the tree declares for [slot], or null without that slot. */
    fun group(slot: PickerSlot): PickerFilterGroup? =
        LayoutSchemaParser.findSlot(tree.root, slot)?.let { PickerFilterGroup(slot, it.columns, it.heading) }
}
