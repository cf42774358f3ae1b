/*
 * Each update rebinds to the current combat engine and, while blocking is requested, searches that
 * engine's combat map by reflection for a LunaLib CombatHandler, caching it per engine. Once a
 * handler exists, a lazily created LunaButtonCooldown wrapping it receives the blocked flag and
 * whether the physical left mouse button is held. An engine change restores and drops the old
 * cooldown and clears the cached handler and report flag, so the search starts afresh.
 */
package calvavo.ui

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.EveryFrameCombatPlugin
import lunalib.backend.scripts.CombatHandler
import org.lwjgl.input.Mouse
import calvavo.RFDebugLog

object LunaTitleButtonGuard {
    private var handler: CombatHandler? = null
    private var cooldown: LunaButtonCooldown? = null
    private var boundEngine: Any? = null
    private var reportedMissing = false

    fun update(blocked: Boolean) {
        val engine = Global.getCombatEngine()
        // The comparison is by identity, so any new engine instance, or null outside combat,
        // triggers the reset. Restore runs before the handler is cleared because the cooldown
        // wraps the old handler.
        if (boundEngine !== engine) {
            boundEngine = engine
            restore()
            handler = null
            reportedMissing = false
        }
        if (blocked && handler == null && engine != null) {
            // Looks through the combat map's entries for an EveryFrameCombatPlugin field holding LunaLib's CombatHandler
            handler = runCatching {
                val combatMap = GameAccess.invoke(engine, "getCombatMap") ?: return@runCatching null
                val plugins = GameAccess.invoke(combatMap, "String") as? List<*> ?: return@runCatching null
                plugins.filterNotNull()
                    .asSequence()
                    .flatMap { plugin ->
                        GameAccess.getFieldsMatching(plugin, null, null, EveryFrameCombatPlugin::class.java, true)
                            .mapNotNull { it.get(plugin) as? CombatHandler }
                            .asSequence()
                    }.firstOrNull()
            }.getOrNull()
            // A failed search retries on every later blocked frame, but this flag keeps the
            // missing message to one per engine.
            if (handler == null && !reportedMissing) {
                RFDebugLog.info("Luna title button guard: CombatHandler not found in active engine")
                reportedMissing = true
            } else if (handler != null) {
                RFDebugLog.info("Luna title button guard: attached to CombatHandler raw-mouse entry")
            }
        }
        val activeHandler = handler ?: return
        val activeCooldown = cooldown ?: LunaButtonCooldown(activeHandler).also { cooldown = it }
        activeCooldown.update(
            blocked = blocked,
            leftHeld = Mouse.isCreated() && Mouse.isButtonDown(0),
        )
    }

    private fun restore() {
        cooldown?.restore()
        cooldown = null
    }
}
