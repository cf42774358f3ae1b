/*
 * Computes a group node's highlight from how many of its child designs count as selected.
 */
package calvavo

import calvavo.ui.LunaTreeStyle

internal class OwnerHighlight(
    private val children: List<String>,
    private val state: HullModState
) : () -> LunaTreeStyle.Highlight {
    override fun invoke(): LunaTreeStyle.Highlight {
        val selectedCount = children.count {
            // With no selection, every child counts, so four children give group(4, 4).
            state.selectedHullModDesigns.isEmpty() || it in state.selectedHullModDesigns
        }
        return LunaTreeStyle.group(selectedCount, children.size)
    }
}
