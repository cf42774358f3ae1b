/*
 * Lists the placement options for a layout item along an axis.
 */
package calvavo.ui

enum class LayoutAlignment { Start, Center, End, Stretch }
