/*
 * Describes a side rail by its side, visibility and width.
 */
package calvavo.ui

internal data class OptionalRail(val side: RailSide, val visible: Boolean, val width: Float)
