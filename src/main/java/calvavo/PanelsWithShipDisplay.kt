/*
 * Keeps only panels that expose a zero-argument method named getShipDisplay, as found by
 * GameAccess.getMethodsMatching.
 */
package calvavo

import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.ui.GameAccess

private object PanelsWithShipDisplay : (UIPanelAPI) -> Boolean {
    override fun invoke(panel: UIPanelAPI): Boolean {
        return GameAccess.getMethodsMatching(panel, "getShipDisplay", 0).isNotEmpty()
    }
}
