/*
 * Builds a PickerLayoutSpec from the LayoutConfig tree that LayoutSchemaRegistry resolves for a
 * preset and picker kind. One fact, whether the tree holds a FIXED_FILTERS slot, sets the rail
 * visibility, filter placement, filter composition and result width together. The rail side,
 * toolbar scope and declared slots are also read from the tree.
 */
package calvavo.ui

/**
 * 根据 preset 解析出的 LayoutConfig tree 推导布局规格；未知 preset 的 id 回落为 NORMAL。
 */
internal object PickerLayoutSpecs {
    fun resolve(kind: PickerKind, preset: String): PickerLayoutSpec {
        val tree = LayoutSchemaRegistry.resolve(preset, kind)
        // The id is matched on the trimmed, upper-cased preset, so " compact" gives COMPACT. Any
        // other name gives NORMAL, but the tree is still resolved from the raw preset.
        val id = preset.trim().uppercase().let { if (it in setOf("NORMAL", "COMPACT", "ALTSTYLE", "USER")) it else "NORMAL" }
        val altFixed = findSlot(tree.root, PickerSlot.FIXED_FILTERS) != null
        // LEFT is the fallback when findRailSide returns null.
        val railSide = findRailSide(tree.root) ?: RailSide.LEFT
        // Only these six slots are kept, in tree order, and repeats after the first are dropped.
        val declared = flattenSlots(tree.root).filter { it in setOf(
            PickerSlot.TOOLBAR,
            PickerSlot.FIXED_FILTERS,
            PickerSlot.RESULT_HEADER,
            PickerSlot.RESULT_LIST,
            PickerSlot.RAIL,
            PickerSlot.DETAIL_OVERLAY,
        ) }.distinct()
        // Only direct children of the root count, so a TOOLBAR nested deeper gives
        // ToolbarScope.RESULTS.
        val toolbarAtRoot = tree.root.children.any { it is LayoutConfigNode.Slot && it.slot == PickerSlot.TOOLBAR }
        return PickerLayoutSpec(
            id = id,
            usesFixedFilters = altFixed,
            railSide = railSide,
            railVisibility = if (altFixed) RailVisibility.TOGGLE else RailVisibility.ALWAYS,
            filterPlacement = if (altFixed) FilterPlacement.ABOVE_RESULTS else FilterPlacement.RAIL,
            toolbarScope = if (toolbarAtRoot) ToolbarScope.FULL_CHROME else ToolbarScope.RESULTS,
            filterComposition = if (altFixed) FilterComposition.ALT_SINGLE_COLUMN else FilterComposition.STANDARD,
            resultWidthProfile = if (altFixed) ResultWidthProfile.ALTSTYLE else ResultWidthProfile.DEFAULT,
            slots = declared,
            tree = tree,
        )
    }

    private fun findSlot(node: LayoutConfigNode, slot: PickerSlot) = LayoutSchemaParser.findSlot(node, slot)

    /** Every slot of the tree, depth first in tree order. */
    private fun flattenSlots(node: LayoutConfigNode): List<PickerSlot> =
        listOfNotNull((node as? LayoutConfigNode.Slot)?.slot) + node.children.flatMap(::flattenSlots)

    /**
     * The side of the rail in the innermost node that holds both the rail and the result list,
     * read from which of its children comes first; null when the tree has no such node.
     */
    private fun findRailSide(node: LayoutConfigNode): RailSide? {
        node.children.forEach { child -> findRailSide(child)?.let { return it } }
        val rail = node.children.indexOfFirst { findSlot(it, PickerSlot.RAIL) != null }
        val results = node.children.indexOfFirst { findSlot(it, PickerSlot.RESULT_LIST) != null }
        if (rail < 0 || results < 0 || rail == results) return null
        return if (rail < results) RailSide.LEFT else RailSide.RIGHT
    }
}
