/*
 * Predicate that is true only for ShipAPI instances; null and other types give false.
 */
package calvavo

import com.fs.starfarer.api.combat.ShipAPI

private object IsShipAPI : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return value is ShipAPI
    }
}
