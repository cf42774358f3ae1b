/*
 * Builds the picker dialog's layout from chrome geometry and a slot spec. measure walks the spec's
 * slots to stack the optional fixed-filter strip and the result header along a cursor, and records
 * where the list starts. It then asks the context for a viewport whose heights size the list, rail
 * and inspector. The result holds those bounds plus dialog height and content bottom.
 */
package calvavo.ui

internal data class PickerLayoutPlan(
    val chrome: PickerChromeGeometry,
    val toolbarBounds: LayoutRect,
    val headerBounds: LayoutRect,
    val fixedBounds: LayoutRect?,
    val listBounds: LayoutRect,
    val railBounds: LayoutRect?,
    val inspectorBounds: LayoutRect,
    val dialogHeight: Float,
    val contentBottom: Float
) {
    companion object {
        fun measure(
            context: PickerMeasureContext,
            spec: PickerLayoutSpec,
            chrome: PickerChromeGeometry,
            toolbarBounds: LayoutRect,
            left: Float,
            bodyTop: Float,
            headerTop: Float,
            headerHeight: Float,
            headerGap: Float,
            fixedHeight: Float?,
            outerInsets: Float,
            maximum: Boolean,
            inspectorMinWidth: Float,
            inspectorGap: Float
        ): PickerLayoutPlan {
            val resultX = left + chrome.resultsX
            // Stacking starts at bodyTop when filters sit above results, otherwise at headerTop.
            var cursor = if (spec.filtersAboveResults) bodyTop else headerTop
            var fixed: LayoutRect? = null
            var header: LayoutRect? = null
            var listTop: Float? = null
            // Slots are stacked top to bottom in the order the spec lists them
            spec.slots.forEach { slot ->
                when (slot) {
                    // A null fixedHeight skips this slot entirely: no rect is made and the cursor
                    // does not move.
                    PickerSlot.FIXED_FILTERS -> fixedHeight?.let {
                        fixed = LayoutRect(resultX, cursor, chrome.resultsWidth, it)
                        cursor += it + headerGap
                    }
                    PickerSlot.RESULT_HEADER -> {
                        header = LayoutRect(resultX, cursor, chrome.resultsWidth, headerHeight)
                        // With cursor 100, headerHeight 40 and headerGap 8, the next slot starts
                        // at 148.
                        cursor += headerHeight + headerGap
                    }
                    PickerSlot.RESULT_LIST -> listTop = cursor
                    else -> Unit
                }
            }
            // Both throw IllegalArgumentException if the spec lacks RESULT_HEADER or RESULT_LIST.
            val resolvedHeader = requireNotNull(header)
            val resolvedListTop = requireNotNull(listTop)
            val viewportIntent = context.viewport(outerInsets, resolvedListTop, bodyTop, maximum)
            // arrange consumes measure's output, so measure must run first.
            val viewport = viewportIntent.arrange(viewportIntent.measure())
            // A rail exists only when chrome supplies railX and the spec lists RAIL; its width
            // falls back to 1.
            val railLeft = chrome.railX?.let { left + it }?.takeIf { PickerSlot.RAIL in spec.slots }
            val rail = railLeft?.let {
                LayoutRect(
                    x = it,
                    y = bodyTop,
                    width = chrome.railWidth ?: 1f,
                    height = viewport.sidebarHeight
                )
            }
            // The upper clamp applies last: overlay 200, minimum 280 and fullWidth 250 give 280,
            // then 250.
            val inspectorWidth = context.detailOverlayWidth(
                inspectorGap,
                chrome.resultsWidth,
                chrome.columns,
                chrome.fullWidth
            ).coerceAtLeast(inspectorMinWidth).coerceAtMost(chrome.fullWidth)
            return PickerLayoutPlan(
                chrome = chrome,
                toolbarBounds = toolbarBounds.copy(),
                headerBounds = resolvedHeader,
                fixedBounds = fixed,
                listBounds = LayoutRect(resultX, resolvedListTop, chrome.resultsWidth, viewport.listHeight),
                railBounds = rail,
                inspectorBounds = LayoutRect(left, bodyTop, inspectorWidth, viewport.sidebarHeight),
                dialogHeight = viewport.dialogHeight,
                contentBottom = viewport.contentBottom
            )
        }
    }
}
