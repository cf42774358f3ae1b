/*
 * Lists four quality levels, ranging from EXACT to UNAVAILABLE.
 */
package calvavo

internal enum class DetailQuality {
    EXACT,
    DERIVED,
    CUSTOM_BEHAVIOR,
    UNAVAILABLE
}
