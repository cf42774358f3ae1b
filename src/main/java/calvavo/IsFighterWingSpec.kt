/*
 * Predicate that is true only for FighterWingSpecAPI instances; null and other values give false.
 */
package calvavo

import com.fs.starfarer.api.loading.FighterWingSpecAPI

private object IsFighterWingSpec : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean {
        return it is FighterWingSpecAPI
    }
}
