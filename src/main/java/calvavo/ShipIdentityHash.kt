/*
 * Keys a ship by its identity hash, bypassing any hashCode override in its class.
 */
package calvavo

import com.fs.starfarer.api.combat.ShipAPI

private object ShipIdentityHash : (ShipAPI) -> Int {
    override fun invoke(ship: ShipAPI): Int {
        return System.identityHashCode(ship)
    }
}
