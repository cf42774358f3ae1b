/*
 * Predicate that accepts weapons, ships, fighter wing specs, UI components, collections, maps and
 * object arrays.
 */
package calvavo

import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.ui.UIComponentAPI

private object NativeObjectFilter : (Any) -> Boolean {
    override fun invoke(candidate: Any): Boolean {
        return candidate is WeaponAPI ||
            candidate is ShipAPI ||
            candidate is FighterWingSpecAPI ||
            candidate is UIComponentAPI ||
            candidate is Collection<*> ||
            candidate is Map<*, *> ||
            candidate is Array<*> ||
            candidate.javaClass.name.startsWith("com.fs.starfarer")
    }
}
