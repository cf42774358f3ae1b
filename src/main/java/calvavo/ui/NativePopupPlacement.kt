/*
 * Places a popup below or, failing that, above an anchor within a host panel's bounds, then hands
 * it to NativePanelTree.keepOnTop.
 */
package calvavo.ui

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI

class NativePopupPlacement(
    private val anchor: UIComponentAPI,
    private val popup: CustomPanelAPI,
    private val host: UIPanelAPI,
    private val gap: Float = 2f
) {
    fun arrange() {
        // When the popup is wider than the host, coerceAtLeast lifts the upper bound to the host's
        // left edge, so coerceIn gets a valid range and pins the popup there.
        val left = anchor.getLeft().coerceIn(host.getLeft(), (host.getRight() - popup.getWidth()).coerceAtLeast(host.getLeft()))
        // Prefer placing below the anchor, then above it, otherwise clamp inside the host.
        val top = (anchor.getBottom() - gap).let { below ->
            when {
                below - popup.getHeight() >= host.getBottom() -> below
                // The value is the popup's top edge, set gap plus popup height above the anchor's
                // top, since y grows upward.
                anchor.getTop() + gap + popup.getHeight() <= host.getTop() -> anchor.getTop() + gap + popup.getHeight()
                popup.getHeight() >= host.getHeight() -> host.getTop()
                else -> below.coerceIn(host.getBottom() + popup.getHeight(), host.getTop())
            }
        }
        // inTL takes offsets from the host's top-left corner, measured rightward and downward.
        popup.position.inTL(left - host.getLeft(), host.getTop() - top)
        keepOnTop()
    }

    fun keepOnTop() {
        // runCatching discards any exception thrown while reordering.
        runCatching { NativePanelTree.keepOnTop(host, listOf(popup)) }
    }
}
