/*
 * Declares PickerPart, an empty marker interface with no members.
 */
package calvavo.ui

internal interface PickerPart
