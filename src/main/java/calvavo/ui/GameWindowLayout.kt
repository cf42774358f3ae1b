/*
 * Turns engine screen settings into game-window bounds and a workspace size that stay finite and
 * at least 1.
 */
package calvavo.ui

import com.fs.starfarer.api.SettingsAPI

object GameWindowLayout {
    /** Derives game space from physical pixels and the engine scale, falling back to the logical size. */
    fun resolve(settings: SettingsAPI): GameWindowBounds = resolve(
        logicalWidth = settings.screenWidth,
        logicalHeight = settings.screenHeight,
        pixelWidth = runCatching { settings.getScreenWidthPixels() }.getOrNull()?.toFloat() ?: 0f,
        pixelHeight = runCatching { settings.getScreenHeightPixels() }.getOrNull()?.toFloat() ?: 0f,
        scale = runCatching { settings.getScreenScaleMult() }.getOrNull()?.toFloat() ?: 0f,
    )

    /**
     * The pure overload lets tests supply raw values. Each axis is resolved on its own, so one bad
     * axis does not affect the other.
     */
    fun resolve(
        logicalWidth: Float,
        logicalHeight: Float,
        pixelWidth: Float,
        pixelHeight: Float,
        scale: Float,
    ): GameWindowBounds = GameWindowBounds(
        width = resolveAxis(scale, logicalWidth, pixelWidth),
        height = resolveAxis(scale, logicalHeight, pixelHeight),
    )

    /** Per axis, the smaller of the game window and the parent size, at least 1. */
    fun workspace(
        window: GameWindowBounds,
        parentWidth: Float,
        parentHeight: Float,
    ): RefitWorkspaceSize = RefitWorkspaceSize(
        width = workspaceAxis(window.width, parentWidth),
        height = workspaceAxis(window.height, parentHeight),
    )

    /**
     * With pixels 2560 and scale 2 the result is 1280. A failed pixel or scale lookup arrives as
     * 0, which fails the positive check and falls back to the logical size. If the logical size is
     * also invalid, the result is 1.
     */
    private fun resolveAxis(scale: Float, logical: Float, pixels: Float): Float =
        pixels.takeIf { scale.isFinite() && scale > 0f && it.isFinite() && it > 0f }
            ?.div(scale)
            ?.takeIf { it.isFinite() && it >= 1f }
            ?: logical.takeIf { it.isFinite() && it >= 1f }
            ?: 1f

    /**
     * For a 1280 window and a 900 parent the result is 900, and non-finite or sub-unit results
     * become 1.
     */
    private fun workspaceAxis(windowSize: Float, parentSize: Float): Float =
        minOf(windowSize, parentSize).takeIf { it.isFinite() && it >= 1f } ?: 1f
}
