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

    /** The column count and heading flag the tree declares for [slot], or null without that slot. */
    fun group(slot: PickerSlot): PickerFilterGroup? =
        LayoutSchemaParser.findSlot(tree.root, slot)?.let { PickerFilterGroup(slot, it.columns, it.heading) }
}
