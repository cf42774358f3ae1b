/*
 * Queues UI actions and runs them on the panel's next advance, oldest first.
 */
package calvavo.ui

import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import java.util.ArrayDeque

internal class DeferredUiActions : BaseCustomUIPanelPlugin() {
    private val actions = ArrayDeque<() -> Unit>()

    fun submit(action: () -> Unit) {
        actions.addLast(action)
    }

    override fun advance(amount: Float) {
        // Actions submitted while the queue drains run in the same pass.
        while (actions.isNotEmpty()) {
            actions.removeFirst().invoke()
        }
    }
}
