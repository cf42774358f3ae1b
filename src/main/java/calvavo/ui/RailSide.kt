/*
 * Names the two sides a rail can take, LEFT and RIGHT.
 */
package calvavo.ui

internal enum class RailSide {
    LEFT,
    RIGHT
}
