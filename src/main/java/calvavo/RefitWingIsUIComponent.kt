/*
 * Predicate that is true only for UIComponentAPI instances; null and any other value give false.
 */
package calvavo

import com.fs.starfarer.api.ui.UIComponentAPI

private object RefitWingIsUIComponent : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return value is UIComponentAPI
    }
}
