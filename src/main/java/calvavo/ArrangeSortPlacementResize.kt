/*
 * Advance callback that ignores the frame time and re-places the sort popup, keeping it on top.
 */
package calvavo

import calvavo.ui.NativePopupPlacement

internal class ArrangeSortPlacementResize(private val placement: NativePopupPlacement) : (Float) -> Unit {
    override fun invoke(amount: Float) {
        placement.arrange()
    }
}
