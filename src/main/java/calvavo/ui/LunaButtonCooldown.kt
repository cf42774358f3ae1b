/*
 * Pins a CombatHandler's cooldown high while blocked, saving the first original value once and
 * writing it back in restore.
 */
package calvavo.ui

import lunalib.backend.scripts.CombatHandler

class LunaButtonCooldown(private val handler: CombatHandler) {
    private var saved: Float? = null

    fun update(blocked: Boolean, leftHeld: Boolean) {
        // Once the override is active, it stays while the left button is held, even after blocking
        // ends.
        if (!blocked && (saved == null || !leftHeld)) {
            restore()
            return
        }
        if (saved == null) {
            saved = handler.cooldown
        }
        // A long cooldown keeps the handler from reacting while blocked
        handler.cooldown = 1000f
    }

    fun restore() {
        saved?.let { handler.cooldown = it }
        saved = null
    }
}
