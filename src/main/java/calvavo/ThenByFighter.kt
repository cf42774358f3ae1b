/*
 * Wraps a base ship order and breaks its ties by fighter status, so non-fighters come before
 * fighters.
 */
package calvavo

import com.fs.starfarer.api.combat.ShipAPI

private class ThenByFighter(
    private val base: Comparator<ShipAPI>,
) : Comparator<ShipAPI> {
    override fun compare(a: ShipAPI, b: ShipAPI): Int {
        val previousCompare = base.compare(a, b)

        return if (previousCompare != 0) {
            previousCompare
        } else {
            // False sorts before true here, and a throwing isFighter check counts as a fighter, so
            // such ships go last.
            compareValues(
                runCatching { a.isFighter }.getOrDefault(true),
                runCatching { b.isFighter }.getOrDefault(true)
            )
        }
    }
}
