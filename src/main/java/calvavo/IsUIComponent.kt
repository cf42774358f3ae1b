/*
 * Predicate that is true only for UIComponentAPI instances; null and other values give false.
 */
package calvavo

import com.fs.starfarer.api.ui.UIComponentAPI

private object IsUIComponent : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return value is UIComponentAPI
    }
}
