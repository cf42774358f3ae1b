/*
 * A layered overlay hook: render and advance default to no-ops, and command defaults to null.
 */
package calvavo.ui

import com.fs.starfarer.api.input.InputEventAPI

interface OverlayBehavior {
    val layer: Int
    fun render(context: OverlayContext, alphaMult: Float) = Unit
    fun advance(context: OverlayContext, amount: Float) = Unit
    fun command(context: OverlayContext, event: InputEventAPI): UiCommand? = null
}
