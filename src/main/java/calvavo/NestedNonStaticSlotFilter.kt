/*
 * Predicate that keeps only non-static field slots, so reads use instance fields.
 */
package calvavo

import calvavo.ui.GameAccess

private object NestedNonStaticSlotFilter : (GameAccess.FieldSlot) -> Boolean {
    override fun invoke(slot: GameAccess.FieldSlot): Boolean {
        return !slot.isStatic()
    }
}
