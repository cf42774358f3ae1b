/*
 * Defines the three ALT activation modes; parse matches names ignoring case and falls back to
 * HOLD_ALT for null or unknown text.
 */
package calvavo

/** Whether ALT is a held gate, a toggle, or disabled for this session. */
enum class DetailActivationMode {
    HOLD_ALT,
    TOGGLE_ALT,
    DISABLED;

    companion object {
        fun parse(value: String?): DetailActivationMode =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: HOLD_ALT
    }
}
