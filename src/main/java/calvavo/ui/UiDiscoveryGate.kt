/*
 * Throttles repeated work per owner: allow stamps each passing call with the clock time and
 * refuses calls within intervalNanos of that stamp. Owners are weak keys, so their entries are
 * dropped once the owner is garbage-collected.
 */
package calvavo.ui

import java.util.WeakHashMap

internal class UiDiscoveryGate(
    private val intervalNanos: Long,
    private val clock: () -> Long = System::nanoTime,
) {
    private val lastRuns = WeakHashMap<Any, Long>()
    private val revisions = WeakHashMap<Any, Int>()

    // A changed revision always passes; otherwise an owner passes at most once per interval.
    fun allow(owner: Any, revision: Int? = null): Boolean {
        val now = clock()
        val last = lastRuns[owner]
        // A first non-null revision counts as changed, and it is stored even when the call is then
        // throttled.
        val revisionChanged = revision != null && revisions[owner] != revision
        if (revision != null) {
            revisions[owner] = revision
        }

        if (revisionChanged) {
            lastRuns[owner] = now
            return true
        }
        // With an interval of 100, a last pass at 50 and now at 120, the gap of 70 is refused.
        if (last != null && now - last < intervalNanos) {
            return false
        }

        lastRuns[owner] = now
        return true
    }
}
