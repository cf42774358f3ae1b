/*
 * Builds the close control for the details view. A custom surface sized to bounds holds a tooltip
 * element with an X area checkbox and a hover hint. The surface is then placed at the top-left
 * corner of bounds in host.
 */
package calvavo.ui

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.util.Misc
import calvavo.I18n

internal object DetailCloseControlFactory {
    fun add(
        host: CustomPanelAPI,
        bounds: LayoutRect,
        tooltipWidth: Float
    ): DetailCloseControl {
        val surface = Global.getSettings().createCustom(bounds.width, bounds.height, null)
        val tip = surface.createUIElement(bounds.width, bounds.height, false)
        val button = NativeControls.areaCheckbox(
            tip,
            text = "X",
            data = "close-details",
            color = Misc.getBasePlayerColor(),
            width = bounds.width,
            height = bounds.height,
            leftAlign = false
        )
        NativeControls.tooltip(
            button,
            tip,
            I18n.text("details.close"),
            tooltipWidth,
            TooltipMakerAPI.TooltipLocation.BELOW
        )
        NativeControls.attach(surface, tip)
        host.addComponent(surface).inTL(bounds.x, bounds.y)
        // Both surface and button are returned so the caller keeps a handle to each.
        return DetailCloseControl(surface, button)
    }
}
