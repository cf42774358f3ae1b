/*
 * Names where filters go: in the side rail or above the results.
 */
package calvavo.ui

enum class FilterPlacement {
    RAIL,
    ABOVE_RESULTS,
}
