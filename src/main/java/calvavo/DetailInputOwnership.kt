/*
 * Tracks which owners currently show a detail view, and swallows an Escape press while one is
 * visible. Owners are held weakly, so a garbage-collected owner leaves the set even without
 * setVisible(false).
 */
package calvavo

import com.fs.starfarer.api.input.InputEventAPI
import java.util.WeakHashMap
import org.lwjgl.input.Keyboard

internal object DetailInputOwnership {
    private val visibleOwners = WeakHashMap<Any, Boolean>()

    @Synchronized
    fun setVisible(owner: Any, visible: Boolean) {
        if (visible) {
            visibleOwners[owner] = true
        } else {
            visibleOwners.remove(owner)
        }
    }

    @Synchronized
    fun hasVisibleDetail(): Boolean = visibleOwners.isNotEmpty()

    @Synchronized
    fun clear() {
        visibleOwners.clear()
    }

    fun consumeEscape(events: List<InputEventAPI>, detailVisible: Boolean): Boolean {
        if (!detailVisible) return false
        // Only the first unconsumed Escape key-down is consumed; any later Escape events in the
        // same list are left untouched.
        val escape = events.firstOrNull {
            !it.isConsumed && it.isKeyDownEvent && it.eventValue == Keyboard.KEY_ESCAPE
        } ?: return false
        escape.consume()
        return true
    }
}
