/*
 * Builds native Starsector UI pieces on a TooltipMakerAPI: area checkboxes, headings, paragraphs,
 * images, hover tooltips and scrollable content regions. Each text-adding helper first applies a
 * Typography role to the tooltip, so the font is set before the element is added. Tooltip requests
 * measure their width against the game window, try NativeTooltip first, and only then fall back to
 * a host's addTooltipTo. Scroll regions are made by scrollContent or autoScrollContent, filled by
 * the caller through the returned element, and placed on a panel with attach.
 */
package calvavo.ui

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.Alignment
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.LabelAPI
import com.fs.starfarer.api.ui.ScrollPanelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.util.Misc
import lunalib.lunaUI.elements.LunaElement
import calvavo.RefitSettings
import java.awt.Color

object NativeControls {
    /**
     * Pairs the created UI element with the computed viewport and content rectangles. The element
     * itself is created at viewport size; the content box only tells callers how much room to lay
     * out.
     */
    data class ScrollContent(
        val element: TooltipMakerAPI,
        val bounds: ContentBox,
    ) {
        val viewportWidth: Float get() = bounds.viewport.width
        val viewportHeight: Float get() = bounds.viewport.height
        val contentWidth: Float get() = bounds.content.width
        val contentHeight: Float get() = bounds.content.height
        /**
         * Read from the element on every access, so it reflects whatever scroller the element has
         * at that moment; it may be null.
         */
        val scroller: ScrollPanelAPI? get() = element.externalScroller
    }

    /**
     * Width left for a control's label once the layout's reserved button
     * label space is removed; never less than 1.
     */
    fun controlTextWidth(width: Float): Float {
        // For example, if the reserved width were 40, a 120-wide control leaves 80 for its label,
        // and a 30-wide one gets 1.
        return (width - LayoutDefinitions.buttonLabelReservedWidth).coerceAtLeast(1f)
    }

    /**
     * Centre a square icon of at most [requestedSize] inside a native area
     * checkbox of the given size, offset by the native horizontal inset.
     */
    fun areaCheckboxIconBounds(width: Float, height: Float, requestedSize: Float): LayoutRect {
        // Example: for a 40 by 30 box with 24 requested, size is 24, x is the inset plus 8 and y
        // is 3. With 50 requested, size is capped at 30, x is the inset plus 5 and y is 0.
        val size = requestedSize.coerceAtMost(minOf(width, height)).coerceAtLeast(1f)
        val x = LayoutDefinitions.nativeControlHorizontalInset + (width - size) / 2f
        return LayoutRect(x, (height - size) / 2f, size, size)
    }

    /**
     * Bounds for a native area checkbox placed in [cell].
     */
    fun areaCheckboxBounds(cell: LayoutRect): LayoutRect {
        // Native area checkboxes do not expose their internal inset, so shift
        // left by the native horizontal inset; size and y stay unchanged.
        return LayoutRect(
            cell.x - LayoutDefinitions.nativeControlHorizontalInset,
            cell.y,
            cell.width,
            cell.height,
        )
    }

    fun areaCheckbox(
        tip: TooltipMakerAPI,
        text: String,
        data: Any?,
        color: Color,
        width: Float,
        height: Float,
        leftAlign: Boolean = true,
        role: String = "button",
    ): ButtonAPI {
        // The font is set on the tooltip before the checkbox is added, so this checkbox is created
        // with the font for the given role.
        tip.setAreaCheckboxFont(Typography.font(role))
        // The given colour fills two colour slots, and a twice-darkened copy fills the slot
        // between them.
        val button = tip.addAreaCheckbox(
            text,
            data,
            color,
            color.darker().darker(),
            color,
            width,
            height,
            0f,
            leftAlign,
        )
        // Forces the button's position to exactly the requested size, whatever size the add call
        // produced.
        button.position.setSize(width, height)
        return button
    }

    fun heading(tip: TooltipMakerAPI, text: String): LabelAPI {
        Typography.apply(tip, "heading")
        return tip.addSectionHeading(
            text,
            Misc.getBasePlayerColor(),
            Misc.getDarkPlayerColor(),
            Alignment.LMID,
            0f,
        )
    }

    fun subheading(tip: TooltipMakerAPI, text: String): LabelAPI {
        // Uses the same heading typography as heading but adds a plain paragraph, without the
        // section-heading colours or alignment.
        Typography.apply(tip, "heading")
        return tip.addPara(text, 0f)
    }

    fun paragraph(
        tip: TooltipMakerAPI,
        text: String,
        role: String = "body",
        color: Color? = null,
        padding: Float = 0f,
    ): LabelAPI {
        Typography.apply(tip, role)
        // With no colour, the tooltip's default paragraph colour is used.
        return if (color == null) tip.addPara(text, padding) else tip.addPara(text, color, padding)
    }

    /**
     * Add an image and position it at (x, y); returns null if adding it fails.
     */
    fun image(tip: TooltipMakerAPI, path: String, width: Float, height: Float, x: Float, y: Float): UIComponentAPI? {
        // Any exception thrown while adding or positioning the image is swallowed and turned into
        // null. tip.prev is the component just added.
        return runCatching {
            tip.addImage(path, width, height, 0f)
            tip.prev.also { it.position.inTL(x, y) }
        }.getOrNull()
    }

    /**
     * Clamp a tooltip width to the game window width, keeping the responsive
     * padding as a margin on both sides.
     */
    fun tooltipWidth(preferred: Float): Float {
        val layout = GameWindowLayout.resolve(Global.getSettings())
        val metrics = ResponsiveMetrics.forScreen(layout.width, layout.height)
        return constrainTooltipWidth(preferred, layout.width, metrics.padding)
    }

    /** Pure helper that does not depend on Starsector. */
    fun constrainTooltipWidth(preferred: Float, availableWidth: Float, horizontalPadding: Float): Float {
        // Negative padding counts as 0. Example: available width 1920 with padding 20 gives a
        // maximum of 1880, so a preferred width of 2000 becomes 1880 and a preferred width of 0
        // becomes 1.
        val maximum = (availableWidth - horizontalPadding.coerceAtLeast(0f) * 2f).coerceAtLeast(1f)
        return preferred.coerceAtLeast(1f).coerceAtMost(maximum)
    }

    fun tooltip(
        target: UIComponentAPI,
        fallbackHost: TooltipMakerAPI?,
        text: String,
        width: Float,
        location: TooltipMakerAPI.TooltipLocation,
    ) {
        // The width is measured once and shared by the native path and the fallback path.
        val measuredWidth = tooltipWidth(width)
        val create: (TooltipMakerAPI) -> Unit = { paragraph(it, text, role = "tooltip") }

        // Try the native tooltip mechanism first; only if that fails, add the
        // tooltip through the fallback host when one is given.
        if (NativeTooltip.attach(target, measuredWidth, location, create)) return

        if (fallbackHost != null) {
            // The fallback tooltip never expands, keeps the measured width and ignores the data
            // argument.
            fallbackHost.addTooltipTo(object : TooltipMakerAPI.TooltipCreator {
                override fun isTooltipExpandable(data: Any?): Boolean = false
                override fun getTooltipWidth(data: Any?): Float = measuredWidth
                override fun createTooltip(tip: TooltipMakerAPI, expanded: Boolean, data: Any?) = create(tip)
            }, target, location)
        }
    }

    fun tooltip(
        element: LunaElement,
        text: String,
        width: Float,
        location: TooltipMakerAPI.TooltipLocation,
    ) {
        // The Luna element's panel is the hover target, and its parent element serves as the
        // fallback host.
        tooltip(element.elementPanel, element.parentElement, text, width, location)
        if (RefitSettings.dumpUiDiagnostics) {
            // The advance callback can run many times; this captured flag limits the diagnostic
            // dump to its first run.
            var dumped = false
            element.advance {
                if (!dumped) {
                    dumped = true
                    NativeTooltip.dumpMounted("luna-element", element.elementPanel)
                }
            }
        }
    }

    fun scrollContent(
        panel: CustomPanelAPI,
        width: Float,
        height: Float,
        preferredContentHeight: Float = height,
    ): ScrollContent {
        val safeWidth = width.coerceAtLeast(1f)
        val safeHeight = height.coerceAtLeast(1f)
        // Content width comes from SidebarLayout, while content height is at least the viewport
        // height. For example, a height of 400 with a preferred height of 300 gives content 400
        // tall.
        val safeContentWidth = SidebarLayout.contentWidth(safeWidth)
        val bounds = ContentBox(
            viewport = LayoutRect(0f, 0f, safeWidth, safeHeight),
            content = LayoutRect(0f, 0f, safeContentWidth, preferredContentHeight.coerceAtLeast(safeHeight)),
        )
        // The third argument is always true here, so the element is created scrollable even when
        // its content fits.
        val element = panel.createUIElement(safeWidth, safeHeight, true)
        return ScrollContent(element, bounds)
    }

    /**
     * Create the same kind of scrollable content only when the caller's real
     * content exceeds the viewport. Short pages therefore keep the full
     * viewport width instead of the narrower scrollable content width.
     */
    fun autoScrollContent(
        panel: CustomPanelAPI,
        width: Float,
        height: Float,
        preferredContentHeight: Float = height,
    ): ScrollContent {
        val safeWidth = width.coerceAtLeast(1f)
        val safeHeight = height.coerceAtLeast(1f)
        val safeContentHeight = preferredContentHeight.coerceAtLeast(safeHeight)
        // The test uses the raw preferred height with a 0.5 tolerance. A preferred height of 400.4
        // against a viewport of 400 creates no scroller and keeps the full width, while the
        // content box is still 400.4 tall.
        val needsScroll = preferredContentHeight > safeHeight + 0.5f
        val contentWidth = if (needsScroll) SidebarLayout.contentWidth(safeWidth) else safeWidth
        val bounds = ContentBox(
            viewport = LayoutRect(0f, 0f, safeWidth, safeHeight),
            content = LayoutRect(0f, 0f, contentWidth, safeContentHeight),
        )
        // The scroll flag matches needsScroll, so short pages get a non-scrolling element.
        val element = panel.createUIElement(safeWidth, safeHeight, needsScroll)
        return ScrollContent(element, bounds)
    }

    /**
     * Adds the wrapped element to the panel and pins its top-left corner at (x, y) within the
     * panel.
     */
    fun attach(panel: CustomPanelAPI, content: ScrollContent, x: Float = 0f, y: Float = 0f) {
        panel.addUIElement(content.element).inTL(x, y)
    }

    fun attach(panel: CustomPanelAPI, content: TooltipMakerAPI, x: Float = 0f, y: Float = 0f) {
        panel.addUIElement(content).inTL(x, y)
    }
}
