/*
 * Keeps only non-static field slots, so reads use per-instance fields, not class-level ones.
 */
package calvavo

import calvavo.ui.GameAccess

private object RefitWingNonStaticSlotFilter : (GameAccess.FieldSlot) -> Boolean {
    override fun invoke(slot: GameAccess.FieldSlot): Boolean {
        return !slot.isStatic()
    }
}
