/*
 * Turns each poll of ALT state into acquire or dismiss requests according to the session's
 * DetailActivationMode. Callers report shown and dismiss back, so active follows what is actually
 * displayed.
 */
package calvavo

/** Per-session ALT activation state machine. */
internal class DetailActivation(
    private val mode: DetailActivationMode,
    private var observedRevision: Long = CtrlState.altPressRevision
) {
    var active = false
        private set

    fun poll(altHeld: Boolean, revision: Long): DetailActivationUpdate {
        // A press means any revision change since the last poll and is counted only once; the
        // default start revision ignores presses that came before construction.
        val pressed = (revision != observedRevision).also { if (it) observedRevision = revision }
        return when (mode) {
            DetailActivationMode.HOLD_ALT ->
                DetailActivationUpdate(acquireTarget = pressed && altHeld, dismiss = active && !altHeld)
            // In toggle mode, a new press dismisses while active and acquires otherwise, and
            // releasing ALT does nothing.
            DetailActivationMode.TOGGLE_ALT -> when {
                !pressed -> DetailActivationUpdate()
                active -> DetailActivationUpdate(dismiss = true)
                else -> DetailActivationUpdate(acquireTarget = true)
            }
            DetailActivationMode.DISABLED -> DetailActivationUpdate(dismiss = active)
        }
    }

    fun shown() {
        active = true
    }

    fun dismiss() {
        active = false
    }
}
