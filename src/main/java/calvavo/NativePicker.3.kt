/*
 * Pairs the UI components of a ship's refit display with the fitted weapons they stand for. It
 * first indexes the ship's weapons by slot id. It then walks breadth-first from the display and
 * the component-typed fields read from it, trying several GameAccess lookups to resolve each
 * component to a WeaponSlotAPI. A component is kept when that slot's id maps to a weapon. Lookup
 * failures are swallowed, so a component that can't be resolved is simply skipped.
 */
package calvavo

import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.WeaponSlotAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.ArrayDeque
import java.util.Collections
import java.util.IdentityHashMap
import calvavo.ui.GameAccess
import calvavo.ui.getChildrenCopy
import calvavo.ui.getHeight
import calvavo.ui.getWidth

object NativePicker {
    // Walks the UI tree under the display and pairs each sized component that resolves to a
    // fitted weapon slot with the ship's weapon in that slot.
    fun refitWeaponTargets(display: UIComponentAPI, ship: ShipAPI): List<Pair<UIComponentAPI, WeaponAPI>> {
        // A failing call or a null weapon list both become empty, so an unarmed ship returns an
        // empty result without touching the UI.
        val weapons = runCatching { ship.allWeapons ?: emptyList() }.getOrDefault(emptyList())
        if (weapons.isEmpty()) return emptyList()

        // Weapons with a null or blank slot id are dropped; if two weapons share an id, toMap
        // keeps the later one.
        val bySlot = weapons
            .mapNotNull { weapon -> runCatching { weapon.slot?.id }.getOrNull()?.takeIf { it.isNotBlank() }?.let { it to weapon } }
            .toMap()
        val queue = ArrayDeque<UIComponentAPI>()
        // Membership is by identity, so each component is visited once even if it overrides equals
        // or is reachable twice.
        val seen = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
        queue.add(display)
        // Components held in the display's fields are queued up front, so ones that aren't
        // reachable as panel children are still visited.
        GameAccess.getFieldsMatching(display, null, null, null, true)
            .asSequence()
            .filter { field -> UIComponentAPI::class.java.isAssignableFrom(field.type) }
            .mapNotNull { field -> runCatching { GameAccess.invoke(display, field.name) }.getOrNull() }
            .flatMap { value -> arrayOfNulls<Any>(1).apply { this[0] = value }.asSequence() }
            .filterIsInstance<UIComponentAPI>()
            .forEach { queue.add(it) }

        val result = mutableListOf<Pair<UIComponentAPI, WeaponAPI>>()
        while (queue.isNotEmpty()) {
            val component = queue.removeFirst()
            if (!seen.add(component)) continue

            val tooltip = runCatching { GameAccess.invoke(component, "getTooltip") }.getOrNull()
            val customData = runCatching { GameAccess.invoke(component, "getCustomData") }.getOrNull()
            val buttonSlot = runCatching {
                GameAccess.invoke(component, "getButtonPanel")?.let { panel -> GameAccess.invoke(panel, "getSlot") } as? WeaponSlotAPI
            }.getOrNull()
            // Try each known place the slot may hang off, in order of reliability.
            val slot = buttonSlot
                ?: customData as? WeaponSlotAPI
                ?: fieldValue(component, WeaponSlotAPI::class.java)
                ?: tooltip?.let { fieldValue(it, WeaponSlotAPI::class.java) }
                ?: customData?.let { findNativeObjects(it, 3, 64).filterIsInstance<WeaponSlotAPI>().distinctBy { item -> item.id }.singleOrNull() }
                ?: runCatching { GameAccess.invoke(display, "new", component) as? WeaponSlotAPI }.getOrNull()
                ?: customData?.let { runCatching { GameAccess.invoke(display, "new", it) as? WeaponSlotAPI }.getOrNull() }

            val weapon = slot?.let { runCatching { it.id }.getOrNull() }?.let(bySlot::get)
            // The display itself and components whose width or height is 1 or less are never
            // returned, but their children are still walked.
            if (weapon != null && component !== display && getWidth(component) > 1f && getHeight(component) > 1f) {
                result += component to weapon
            }

            (component as? UIPanelAPI)
                ?.let(::getChildrenCopy)
                ?.forEach(queue::add)
        }

        // Keeps only the first pair recorded for each component identity.
        return result.distinctBy { System.identityHashCode(it.first) }
    }

}
