/*
 * Lights one design entry when it is in the selected set, or when nothing is selected, which
 * counts as every design.
 */
package calvavo

import calvavo.ui.LunaTreeStyle

internal class EntryHighlight(
    private val state: HullModState,
    private val entry: String
) : () -> LunaTreeStyle.Highlight {
    override fun invoke(): LunaTreeStyle.Highlight {
        return LunaTreeStyle.highlight(state.selectedHullModDesigns.isEmpty() || entry in state.selectedHullModDesigns)
    }
}
