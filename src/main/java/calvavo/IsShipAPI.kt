/*
 * Predicate that is true only for ShipAPI instances; null and other types give false.
 */
package calvavo

import com.fs.starfarer.api.combat.ShipAPI

private object IsShipAPI : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean {
        return it is ShipAPI
    }
}
