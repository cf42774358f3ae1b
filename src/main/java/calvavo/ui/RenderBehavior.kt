/*
 * Wraps a draw lambda as an OverlayBehavior, passing the context and alpha through unchanged.
 */
package calvavo.ui

/** Overlay behavior that only draws, on the given layer. */
class RenderBehavior(
    override val layer: Int = OverlayLayers.DECORATION,
    private val draw: (OverlayContext, Float) -> Unit
) : OverlayBehavior {
    override fun render(context: OverlayContext, alphaMult: Float) {
        draw(context, alphaMult)
    }
}
