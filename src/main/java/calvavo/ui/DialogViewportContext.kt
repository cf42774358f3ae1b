/*
 * Works out the screen area that a dialog may occupy inside its parent panel, limited to the game
 * window, and moves the dialog into that area. Callers first get a context from resolve, which
 * returns null when no usable area exists. They then call place on every layout pass. Horizontal
 * placement follows the requested alignment, while vertical placement is always centred. measure
 * sends the area's size to the shared picker layout.
 */
package calvavo.ui

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.math.abs

/**
 * Screen space available to a modal picker dialog: its host panel's bounds, clipped to the game window.
 */
data class DialogViewportContext(
    val host: UIPanelAPI,
    val left: Float,
    val bottom: Float,
    val width: Float,
    val height: Float,
) {
    val right: Float
        get() = left + width

    val top: Float
        get() = bottom + height

    fun measure(railSize: LayoutSizeSpec? = null): PickerMeasureContext =
        PickerRootLayout.measure(width, height, railSize)

    /**
     * Returns false without touching the dialog when both axes are already within
     * REPOSITION_TOLERANCE of the target, so callers can tell whether it moved.
     */
    internal fun place(dialog: UIComponentAPI, horizontal: DialogHorizontalPlacement, margin: Float): Boolean {
        val x = when (horizontal) {
            DialogHorizontalPlacement.LEFT -> fitLeading(dialog.width, left, right, margin)
            DialogHorizontalPlacement.CENTER -> fitCentered(dialog.width, left, right, margin)
            DialogHorizontalPlacement.RIGHT -> fitTrailing(dialog.width, left, right, margin)
        }
        val y = fitCentered(dialog.height, bottom, top, margin)
        if (abs(x - dialog.left) < REPOSITION_TOLERANCE && abs(y - dialog.bottom) < REPOSITION_TOLERANCE) {
            return false
        }
        // The offset passed is the dialog's centre relative to the host's bottom-left corner, and
        // the align factors set by name next are half the size on each axis.
        val placed = dialog.position.inBL(x + dialog.width / 2f - host.left, y + dialog.height / 2f - host.bottom)
        GameAccess.invoke(placed, "setAlignThis", -0.5f, -0.5f)
        // The position is recomputed last, so the new offset and alignment take effect together.
        GameAccess.invoke(dialog.position, "recompute")
        return true
    }

    companion object {
        fun resolve(dialog: UIComponentAPI): DialogViewportContext? {
            // If the parent lookup throws or returns null, there is nothing to place against.
            val host = runCatching { dialog.getParent() }.getOrNull() ?: return null
            val bounds = GameWindowLayout.resolve(Global.getSettings())
            val left = host.left.coerceAtLeast(0f)
            val right = host.right.coerceAtMost(bounds.width)
            val bottom = host.bottom.coerceAtLeast(0f)
            val top = host.top.coerceAtMost(bounds.height)
            // A host that lies mostly off-screen can clip to under one unit on either axis, and
            // that case is rejected.
            if (right - left < 1f || top - bottom < 1f) return null
            return DialogViewportContext(host, left, bottom, right - left, top - bottom)
        }

        fun fitLeading(size: Float, start: Float, end: Float, margin: Float): Float =
            fit(size, start, end, margin, start + margin)

        fun fitCentered(size: Float, start: Float, end: Float, margin: Float): Float =
            fit(size, start, end, margin, start + (end - start - size) / 2f)

        fun fitTrailing(size: Float, start: Float, end: Float, margin: Float): Float =
            fit(size, start, end, margin, end - margin - size)

        /**
         * For size 300 in 0..1000 with margin 20, the dialog lands between 20 and 680, and a
         * centred request gives 350. When the size exceeds the span, freeSpace and safeMargin fall
         * to 0 and the result is start.
         */
        private fun fit(size: Float, start: Float, end: Float, margin: Float, preferred: Float): Float {
            val freeSpace = (end - start - size).coerceAtLeast(0f)
            val safeMargin = margin.coerceIn(0f, freeSpace / 2f)
            val minimum = start + safeMargin
            val maximum = (end - safeMargin - size).coerceAtLeast(minimum)
            return preferred.coerceIn(minimum, maximum)
        }

        private const val REPOSITION_TOLERANCE = 0.1f
    }
}
