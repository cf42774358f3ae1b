/*
 * Orders ships that have a fleet member before ships that have none. The arguments are swapped so
 * that true sorts first, and a check that throws counts as false.
 */
package calvavo

import com.fs.starfarer.api.combat.ShipAPI

internal class RefitShipByFleetMember : Comparator<ShipAPI> {
    override fun compare(a: ShipAPI, b: ShipAPI): Int {
        return compareValues(
            runCatching { b.fleetMember != null }.getOrDefault(false),
            runCatching { a.fleetMember != null }.getOrDefault(false)
        )
    }
}
