/*
 * Predicate that is true only for FighterWingSpecAPI instances; null and other values give false.
 */
package calvavo

import com.fs.starfarer.api.loading.FighterWingSpecAPI

private object IsFighterWingSpec : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return value is FighterWingSpecAPI
    }
}
