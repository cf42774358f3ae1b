/*
 * Sets the state's weapon type from a clicked button; clicking a type other than the current one
 * selects it.
 */
package calvavo

import com.fs.starfarer.api.combat.WeaponAPI.WeaponType

import java.awt.Color

internal class WeaponKindSelectHandler(
    private val kinds: List<Pair<WeaponType, Pair<String, Color>>>,
    private val state: WeaponState,
    private val availableKinds: Set<WeaponType>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        val kind = kinds[index].first
        state.weaponKind =
            if (state.weaponKind == kind) {
                // Clicking the selected type again clears it to null, except when one or no types
                // are available, where it stays selected.
                if (availableKinds.size <= 1) kind else null
            } else {
                kind
            }
    }
}
