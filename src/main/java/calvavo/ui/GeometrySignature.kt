/*
 * Groups the dialog, inner and list rectangles so their values can be compared.
 */
package calvavo.ui

data class GeometrySignature(
    val dialog: ActualRect,
    val inner: ActualRect,
    val list: ActualRect,
)
