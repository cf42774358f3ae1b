package calvavo

/**
 * Enumerates the two forms for showing a change: ABSOLUTE and PERCENT.
 */
enum class ChangeDisplay {
    ABSOLUTE, PERCENT
}
