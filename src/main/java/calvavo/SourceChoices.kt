/*
 * Turns the picker's source list into rows: a reserved vanilla id reads the vanilla design-type
 * set while other ids read the per-mod map, child node ids derive from the parent node, and
 * selecting a choice writes its source and design onto PickerState.
 */
package calvavo

object SourceChoices {
    data class Choice(val sourceId: String?, val design: String?, val label: String)

    fun designTypes(state: PickerState, sourceId: String): List<String> =
        if (sourceId == "__calvavo_vanilla__") state.knownVanillaDesignTypes.toList()
        else state.knownModDesignTypes[sourceId].orEmpty()

    fun childNodeId(nodeId: String, sourceId: String): String =
        if (sourceId == "__calvavo_vanilla__") "$nodeId:vanillaDesignTypes"
        else "$nodeId:$sourceId"

    fun select(state: PickerState, choice: Choice) {
        state.selectedSourceModId = choice.sourceId
        state.selectedDesignType = choice.design
    }

    fun visibleRows(
        state: PickerState,
        sources: List<NativePicker.ModSource>,
        nodeId: String,
        open: (String) -> Boolean
    ): Int {
        // Only open sources with design types add rows, e.g. two sources with 3 and 2 types, the
        // first open, give 1 + 2 + 3 = 6.
        var rows = 1 + sources.size
        sources.forEach { source ->
            val designs = designTypes(state, source.id)
            if (designs.isNotEmpty() && open(childNodeId(nodeId, source.id))) rows += designs.size
        }
        return rows
    }
}
