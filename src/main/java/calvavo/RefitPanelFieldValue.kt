/*
 * Reads one reflected field from the refit panel, giving null instead of throwing when the read
 * fails.
 */
package calvavo

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.ui.GameAccess

private class RefitPanelFieldValue(
    private val refitPanel: UIPanelAPI
) : (GameAccess.FieldSlot) -> Any? {
    override fun invoke(slot: GameAccess.FieldSlot): Any? = runCatching { slot.get<Any>(refitPanel) }.getOrNull()
}
