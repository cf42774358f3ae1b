/*
 * Reports a row as highlighted exactly while the state's current source view equals the view it
 * was built for.
 */
package calvavo

import calvavo.ui.LunaTreeStyle

/** Highlights a source view while it is displayed. */
internal class SourceViewHighlight(
    private val state: HullModState,
    private val view: HullModSourceView
) : () -> LunaTreeStyle.Highlight {

    override fun invoke(): LunaTreeStyle.Highlight = LunaTreeStyle.highlight(state.sourceView == view)
}
