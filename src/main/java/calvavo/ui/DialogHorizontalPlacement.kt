/*
 * Left, centre or right horizontal placement for a dialog.
 */
package calvavo.ui

internal enum class DialogHorizontalPlacement {
    LEFT,
    CENTER,
    RIGHT
}
