/*
 * Adapts a lambda into an OverlayBehavior that turns input events into UI commands.
 */
package calvavo.ui

import com.fs.starfarer.api.input.InputEventAPI

class InputBehavior(
    override val layer: Int = OverlayLayers.ROW_ACTION,
    private val input: (OverlayContext, InputEventAPI) -> UiCommand?
) : OverlayBehavior {
    override fun command(context: OverlayContext, event: InputEventAPI): UiCommand? =
        input(context, event)
}
