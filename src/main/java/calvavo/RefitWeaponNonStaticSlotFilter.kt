/*
 * Keeps only non-static field slots, so each read targets one object's instance fields.
 */
package calvavo

import calvavo.ui.GameAccess

private object RefitWeaponNonStaticSlotFilter : (GameAccess.FieldSlot) -> Boolean {
    override fun invoke(slot: GameAccess.FieldSlot): Boolean {
        return !slot.isStatic()
    }
}
