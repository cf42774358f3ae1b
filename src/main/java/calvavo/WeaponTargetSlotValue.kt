/*
 * Reads a field slot from the captured display component; any exception during the read yields
 * null instead of propagating.
 */
package calvavo

import com.fs.starfarer.api.ui.UIComponentAPI

import calvavo.ui.GameAccess

private class WeaponTargetSlotValue(
    private val display: UIComponentAPI,
) : (GameAccess.FieldSlot) -> Any? {
    override fun invoke(slot: GameAccess.FieldSlot): Any? {
        return runCatching { slot.get(display) }.getOrNull()
    }
}
