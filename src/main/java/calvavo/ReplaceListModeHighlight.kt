/*
 * Produces the highlight for one list mode button, lit only while the shared state's list mode
 * equals this button's mode.
 */
package calvavo

import calvavo.ui.LunaTreeStyle

internal class ReplaceListModeHighlight(
    private val state: HullModState,
    private val mode: HullModListMode
) : () -> LunaTreeStyle.Highlight {
    override fun invoke(): LunaTreeStyle.Highlight = LunaTreeStyle.highlight(state.listMode == mode)
}
