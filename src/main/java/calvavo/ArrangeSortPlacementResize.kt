/*
 * Resize callback that ignores the new size and keeps the sort popup placement on top.
 */
package calvavo

import calvavo.ui.NativePopupPlacement

private class ArrangeSortPlacementResize(private val placement: NativePopupPlacement) : (Float) -> Unit {
    override fun invoke(it: Float) {
        placement.keepOnTop()
    }
}
