/*
 * Screen-derived layout measurements for the refit UI. forScreen builds them from a scale factor
 * and screen proportions, clamping each one to LayoutDefinitions limits. It also decides the
 * compact mode, which then picks the button gap and whether section headings show. pickerViewport
 * turns the metrics into a PickerViewportLayout.
 */
package calvavo.ui

data class ResponsiveMetrics(
    val scale: Float,
    val controlWidth: Float,
    val rowHeight: Float,
    val gutter: Float,
    val padding: Float,
    val safeBottom: Float,
    val buttonGap: Float = 3f,
    val compact: Boolean = false,
    val sectionHeadingsVisible: Boolean = true,
) {
    /** Returns the y advance for a section heading, or zero when headings are hidden. */
    fun sectionHeadingOffset(height: Float, gap: Float): Float =
        if (sectionHeadingsVisible) height + gap else 0f

    /**
     * The viewport height is the smaller of a share of the screen height, chosen by maximum, and
     * the screen height less safeBottom, and it is kept at least 1. Negative insets become 0, and
     * the bottom padding grows with scale.
     */
    internal fun pickerViewport(screenHeight: Float, outerInsets: Float, listTop: Float, sidebarTop: Float, maximum: Boolean) =
        PickerViewportLayout(
            minOf(
                screenHeight * if (maximum) LayoutDefinitions.pickerMaximumHeightRatio else LayoutDefinitions.pickerHeightRatio,
                screenHeight - safeBottom,
            ).coerceAtLeast(1f),
            outerInsets.coerceAtLeast(0f),
            LayoutDefinitions.pickerContentBottomPadding * scale,
            listTop,
            sidebarTop,
        )

    companion object {
        fun forScreen(width: Float, height: Float): ResponsiveMetrics {
            // The smaller axis ratio drives scaling so that the layout fits the tighter dimension.
            // For example, a screen twice the reference width but of equal height gets scale 1
            // before clamping.
            val scale = minOf(
                width / LayoutDefinitions.scaleReferenceWidth,
                height / LayoutDefinitions.scaleReferenceHeight
            ).coerceIn(LayoutDefinitions.minimumScale, LayoutDefinitions.maximumScale)
            
            val padding = (LayoutDefinitions.sidebarPadding * scale)
                .coerceIn(LayoutDefinitions.sidebarPaddingMin, LayoutDefinitions.sidebarPaddingMax)
            val sideWidth = (LayoutDefinitions.pickerSidebarPreferredWidth * scale)
                .coerceIn(LayoutDefinitions.pickerSidebarMinWidth, LayoutDefinitions.pickerSidebarMaxWidth)
            
            // An explicit density setting wins. Otherwise compact is used for the COMPACT preset,
            // a height below the breakpoint, or a width below the point where scale would hit its
            // lower clamp.
            val compact = when (LayoutDefinitions.uiDensity) {
                "compact" -> true
                "comfortable" -> false
                else -> LayoutDefinitions.activeLayoutPreset == "COMPACT" || height < LayoutDefinitions.compactBreakpointHeight ||
                    width < LayoutDefinitions.scaleReferenceWidth * LayoutDefinitions.minimumScale
            }
            
            return ResponsiveMetrics(
                scale = scale,
                controlWidth = sideWidth - padding * 2f,
                rowHeight = (height * LayoutDefinitions.controlHeightRatio)
                    .coerceIn(LayoutDefinitions.controlMinHeight, LayoutDefinitions.controlMaxHeight),
                gutter = (width * LayoutDefinitions.layoutGutterWidthRatio)
                    .coerceIn(LayoutDefinitions.layoutGutterMinWidth, LayoutDefinitions.layoutGutterMaxWidth),
                padding = padding,
                safeBottom = (height * LayoutDefinitions.bottomSafeAreaHeightRatio)
                    .coerceIn(LayoutDefinitions.bottomSafeAreaMinHeight, LayoutDefinitions.bottomSafeAreaMaxHeight),
                buttonGap = (if (compact) LayoutDefinitions.compactButtonGap else LayoutDefinitions.comfortableButtonGap) * scale,
                compact = compact,
                sectionHeadingsVisible = if (compact) LayoutDefinitions.compactSectionHeadingsVisible else LayoutDefinitions.comfortableSectionHeadingsVisible
            )
        }
    }
}
