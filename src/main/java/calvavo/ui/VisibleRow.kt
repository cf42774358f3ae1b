/*
 * Pairs a value with its on-screen rectangle for hit testing.
 */
package calvavo.ui

internal data class VisibleRow<T>(
    val value: T,
    val bounds: LayoutRect,
) {
    /**
     * Points on the edges count as inside.
     */
    fun contains(x: Float, y: Float): Boolean =
        x >= bounds.x &&
            x <= bounds.x + bounds.width &&
            y >= bounds.y &&
            y <= bounds.y + bounds.height
}
