/*
 * Finds the ship being refitted and the fighter wing currently selected in the game's refit screen
 * by walking live UI objects through reflection. installedWing climbs up to ten parents from the
 * dialog, then takes the carrier from the first of those roots where refitShip finds a non-fighter
 * ship. It then searches refit-named panels for wing widgets whose glow is on. findNativeObjects
 * is the bounded breadth-first walk that both searches share.
 */
package calvavo

import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.ArrayDeque
import java.util.Collections
import java.util.IdentityHashMap
import calvavo.ui.GameAccess
import calvavo.ui.parent

object NativePicker {

    /** Fighter wing the stock refit panel is mutating, found through the live dialog ancestry. */
    fun installedWing(dialog: UIPanelAPI): InstalledWing? {
        val roots = buildList<Any> {
            var current: Any? = dialog
            add(dialog)

            // Each step tries getDialogParent first and falls back to the component parent. Once
            // both yield null, current stays null and later steps add nothing.
            repeat(10) {
                current = runCatching {
                    current?.let { GameAccess.invoke(it, "getDialogParent") }
                }.getOrNull() ?: runCatching { (current as? UIComponentAPI)?.parent }.getOrNull()
                current?.let { add(it) }
            }
        }
        // Roots are tried nearest first, starting with the dialog itself. If no root yields a
        // ship, no wing is reported.
        val carrier = roots.asSequence()
            .mapNotNull { root -> refitShip(root) }

            .firstOrNull() ?: return null
        // Lit wings are deduplicated by id, so two widgets for one wing count once. If no wing or
        // several different wings are lit, that panel gives null and the next panel is tried.
        return roots.asSequence()
            .flatMap { root ->
                findNativeObjects(root, depthLimit = 6, nodeLimit = 1_000).asSequence()
            }

            .filterIsInstance<UIPanelAPI>()
            .distinctBy(System::identityHashCode)
            .filter { it.javaClass.name.contains("refit", ignoreCase = true) }
            .firstNotNullOfOrNull { panel ->
                refitWingTargets(panel, carrier)
                    .filter { (widget, _) ->
                        // A wing counts as selected while its glow is fading in or fully lit.
                        val fader = runCatching { GameAccess.invoke(widget, "getGlowFader") }.getOrNull()
                        runCatching { fader?.let { GameAccess.invoke(it, "isFadingIn") } as? Boolean }.getOrNull() == true ||
                            runCatching { fader?.let { GameAccess.invoke(it, "isFadedIn") } as? Boolean }.getOrNull() == true
                    }
                    .map { it.second }
                    .distinctBy { runCatching { it.id }.getOrNull() }
                    .singleOrNull()
                    ?.let { InstalledWing(it, carrier) }
            }
    }


    internal fun findNativeObjects(root: Any, depthLimit: Int, nodeLimit: Int): List<Any> {
        val queue = ArrayDeque<Pair<Any, Int>>().apply { add(root to 0) }
        // Membership is by identity, so reference cycles end the walk and objects that are equal
        // but distinct are still each visited.
        val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
        val results = mutableListOf<Any>()
        while (queue.isNotEmpty() && seen.size < nodeLimit) {
            val (value, depth) = queue.removeFirst()
            if (!seen.add(value)) continue
            results.add(value)
            // Nodes at the depth limit and plain values are recorded but never expanded.
            if (depth >= depthLimit || value is String || value is Number || value is Enum<*>) continue

            // Fields holding numbers, booleans or strings are skipped, and a field whose read
            // throws is dropped.
            val children: Sequence<Any?> = when (value) {
                is Collection<*> -> value.asSequence()
                is Map<*, *> -> value.values.asSequence()
                is Array<*> -> value.asSequence()
                else -> GameAccess.getFieldsMatching(value, includeProgrammaticName = true)
                    .asSequence()
                    .filter { GameAccess.get(it) !is Number && GameAccess.get(it) !is Boolean && GameAccess.get(it) !is String }
                    .mapNotNull { runCatching { GameAccess.get(it) }.getOrNull() }
            }
            // Only children whose class name starts with "com.fs." are queued. A java.util
            // collection is therefore walked only when it is the root.
            children.filterNotNull()
                .filter { it.javaClass.name.startsWith("com.fs.") }

                .forEach { queue.add(it to depth + 1) }
        }
        return results
    }

    /**
     * Ships are ranked by hardpoint count, with non-frigates ahead of frigates on ties because
     * false sorts first. For example, a destroyer and a frigate with 3 hardpoints each puts the
     * destroyer first. A ship whose isFighter check throws is treated as a fighter and skipped.
     */
    fun refitShip(root: Any): ShipAPI? = findNativeObjects(root, depthLimit = 5, nodeLimit = 600).asSequence()
        .filterIsInstance<ShipAPI>()
        .distinctBy(System::identityHashCode)
        .sortedWith(compareByDescending<ShipAPI> { ship -> ship.allWeapons.count { it.slot.isHardpoint } }
            .thenBy { it.isFrigate })
        .firstOrNull { !(runCatching { it.isFighter }.getOrDefault(true)) }
}
