/*
 * Carries the vertical position and height of the sidebar's source section.
 */
package calvavo.ui

data class HullModSidebarBounds(
    val sourceTop: Float,
    val sourceHeight: Float
)
