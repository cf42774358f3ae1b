/*
 * Predicate that is true only for UIPanelAPI instances; null and all other values give false.
 */
package calvavo

import com.fs.starfarer.api.ui.UIPanelAPI

private object IsUIPanel : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return value is UIPanelAPI
    }
}
