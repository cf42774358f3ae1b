/*
 * Declares the two rail visibility modes, ALWAYS and TOGGLE.
 */
package calvavo.ui

internal enum class RailVisibility {
    ALWAYS,
    TOGGLE
}
