/* Stand-in for LunaLib (lunalib.lunaExtensions): only the members the mod calls. */
package lunalib.lunaExtensions

import com.fs.starfarer.api.ui.TooltipMakerAPI
import lunalib.lunaUI.elements.LunaElement

/** Adds a LunaElement of the given size below the tooltip's previous content. */
fun TooltipMakerAPI.addLunaElement(width: Float, height: Float): LunaElement = LunaElement(this, width, height)
