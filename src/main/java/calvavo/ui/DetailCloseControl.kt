/*
 * Pairs the close button with the custom surface that holds it.
 */
package calvavo.ui

import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI

internal data class DetailCloseControl(
    val surface: CustomPanelAPI,
    val button: ButtonAPI
)
