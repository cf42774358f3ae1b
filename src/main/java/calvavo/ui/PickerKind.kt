/*
 * Lists the two picker kinds, weapon and wing.
 */
package calvavo.ui

enum class PickerKind {
    WEAPON,
    WING
}
