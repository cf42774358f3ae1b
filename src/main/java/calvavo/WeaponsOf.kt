/*
 * Maps a candidate to weapons. A weapon yields itself, and a ship yields all its weapons. If that
 * call throws, or the candidate is anything else, the result is empty.
 */
package calvavo

import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.WeaponAPI

private object WeaponsOf : (Any) -> Sequence<WeaponAPI> {
    override fun invoke(candidate: Any): Sequence<WeaponAPI> {
        return when (candidate) {
            is WeaponAPI -> sequenceOf(candidate)
            is ShipAPI -> runCatching { candidate.allWeapons.asSequence() }.getOrDefault(emptySequence())
            else -> emptySequence()
        }
    }
}
