/*
 * Lights the all-designs entry only while no design is selected, which the other highlights treat
 * as every design.
 */
package calvavo

import calvavo.ui.LunaTreeStyle

internal class AllDesignsHighlight(private val state: HullModState) : () -> LunaTreeStyle.Highlight {
    override fun invoke(): LunaTreeStyle.Highlight = LunaTreeStyle.highlight(state.selectedHullModDesigns.isEmpty())
}
