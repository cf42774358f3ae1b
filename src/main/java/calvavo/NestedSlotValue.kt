/*
 * Reads a field slot from the captured value and turns any thrown exception into null.
 */
package calvavo

import calvavo.ui.GameAccess

private class NestedSlotValue(
    private val value: Any?,
) : (GameAccess.FieldSlot) -> Any? {
    override fun invoke(slot: GameAccess.FieldSlot): Any? {
        return runCatching { slot.get(value) }.getOrNull()
    }
}
