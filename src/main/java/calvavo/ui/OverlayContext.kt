/*
 * Passes the custom panel and current mouse coordinates to overlay hooks.
 */
package calvavo.ui

import com.fs.starfarer.api.ui.CustomPanelAPI

data class OverlayContext(val panel: CustomPanelAPI, val mouseX: Float, val mouseY: Float)
