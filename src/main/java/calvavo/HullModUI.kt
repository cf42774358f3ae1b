/*
 * Takes over the game's hull mod picker dialog in the refit screen. Each call to modify scans the
 * core UI for picker dialogs, keeps them above the workspace, reflows their table and centers them
 * in the viewport. Layout runs once per table header: the design tag panel is resized and handed
 * to a sidebar builder, the dialog and table are resized to a measured plan, and column edges are
 * rewritten through reflective float fields. filterHullmods removes rows rejected by the shared
 * searchState, puts favorites first and records a row signature, so later calls refilter only when
 * the rows change. Weak sets keyed by header record which layouts succeeded, were attempted or
 * were dumped.
 */
package calvavo

import com.fs.starfarer.api.GameState
import com.fs.starfarer.api.Global
import com.fs.starfarer.api.loading.HullModSpecAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.max
import org.apache.log4j.Logger
import calvavo.ui.DialogHorizontalPlacement
import calvavo.ui.DialogViewportContext
import calvavo.ui.GameAccess
import calvavo.ui.HullModLayoutPlan
import calvavo.ui.HullModTableColumns
import calvavo.ui.LayoutDefinitions
import calvavo.ui.LunaTitleButtonGuard
import calvavo.ui.NativeDialogLayers
import calvavo.ui.NativePanelTree
import calvavo.ui.NativeTableAdapter
import calvavo.ui.ResponsiveMetrics
import calvavo.ui.SidebarLayout
import calvavo.ui.getBottom
import calvavo.ui.getChildrenCopy
import calvavo.ui.getHeight
import calvavo.ui.getLeft
import calvavo.ui.getParent
import calvavo.ui.getRight
import calvavo.ui.getTop
import calvavo.ui.getWidth
import calvavo.ui.setHeight
import calvavo.ui.setWidth

object HullModUI {
    private val log: Logger = Global.getLogger(HullModUI::class.java)
    /**
     * Stage keys already logged. reportOnce logs only when a key is first inserted, and the set is
     * never cleared.
     */
    private val reportedStages = mutableSetOf<String>()
    /**
     * Headers whose layout succeeded. Weak keys let a discarded dialog's header be collected.
     */
    private val modifiedHeaders = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())
    /**
     * Headers marked just before the sidebar move changes the dialog, so a layout that fails after
     * that point is not retried on later calls.
     */
    private val attemptedHeaders = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())
    /**
     * Guarantees at most one layout dump per header, whether the layout succeeded or failed.
     */
    private val dumpedHeaders = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())
    /**
     * Header to the rowSignature taken after the last filter. A different current signature means
     * the native table repopulated and must be filtered again.
     */
    private val appliedRows = WeakHashMap<Any, Int>()
    /**
     * Shared with the mark overlay, the sidebar builder and SelectionEngine, so search text, list
     * mode and preferences set in one place drive the filter.
     */
    val searchState = HullModState()

    /**
     * When inactive or in VANILLA mode, only the Luna title guard is switched off. Preferences are
     * copied into searchState on every call, so a change takes effect at the next filter.
     */
    fun modify(coreUI: UIPanelAPI, active: Boolean = true) {
        if (!active || RefitSettings.hullModPanelMode == PanelTakeoverMode.VANILLA) {
            LunaTitleButtonGuard.update(false)
            return
        }
        searchState.blacklistedIds = HullModPreferences.blacklistIds
        searchState.favoriteIds = HullModPreferences.favoriteIds
        val panels = NativePanelTree.descendants(coreUI, maxDepth = 20)
        val dialogs = panels.filter(::isHullModPicker)
        // The guard is enabled only while a picker is open and the game is on the title screen.
        LunaTitleButtonGuard.update(
            dialogs.isNotEmpty() &&
                Global.getCurrentState() == GameState.TITLE,
        )
        // The report key includes the core UI class, so each kind of screen logs its miss once.
        if (dialogs.isEmpty()) {
            reportOnce(
                "no-dialog:${coreUI.javaClass.name}",
                "HullModUI: scanned ${panels.size} panels from " +
                    "${coreUI.javaClass.name}; ModPickerDialogV3 not found",
            )
            return
        }
        dialogs.forEach {
            // Runs inside the loop, but returns at once after the first successful fill.
            rememberHullmodSources()
            keepDialogOnTop(it)
            resizeColumns(it)
            constrainDialogPosition(it)
        }
    }

    /**
     * Fills knownModSources only while it is empty. Specs with no source mod or a blank id are
     * skipped, and a missing name falls back to the id. putIfAbsent keeps the first name seen for
     * a repeated id. A fixed vanilla key with a localized label is added last.
     */
    private fun rememberHullmodSources() {
        if (searchState.knownModSources.isNotEmpty()) return
        Global.getSettings().allHullModSpecs.forEach { spec ->
            val source = spec.sourceMod ?: return@forEach
            val id = source.id?.takeIf(String::isNotBlank) ?: return@forEach
            searchState.knownModSources.putIfAbsent(id, source.name ?: id)
        }
        searchState.knownModSources.putIfAbsent(
            "__calvavo_vanilla__",
            I18n.text("source.vanilla"),
        )
    }

    /**
     * Null when the row's data is not a HullModSpecAPI or the adapter throws.
     */
    private fun rowSpec(row: Any): HullModSpecAPI? =
        runCatching { NativeTableAdapter.data(row) as? HullModSpecAPI }.getOrNull()

    /**
     * Order-sensitive hash of row ids, with the identity hash used for rows without a spec. Rows a
     * then b give 31 * (31 + hash(a)) + hash(b), so reordering, adding or removing rows normally
     * changes the value.
     */
    private fun rowSignature(table: UIPanelAPI): Int =
        NativeTableAdapter.rows(table).fold(1) { hash, row ->
            31 * hash + (rowSpec(row)?.id?.hashCode() ?: System.identityHashCode(row))
        }

    /**
     * The tag panel is the first panel within six levels that has beginGroup, addTag and
     * getSelected methods.
     */
    private fun findTags(dialog: UIPanelAPI): UIPanelAPI? =
        NativePanelTree.descendants(dialog, maxDepth = 6).firstOrNull { panel ->
            GameAccess.getMethodsMatching(panel, "beginGroup").isNotEmpty() &&
                GameAccess.getMethodsMatching(panel, "addTag").isNotEmpty() &&
                GameAccess.getMethodsMatching(panel, "getSelected").isNotEmpty()
        }

    /**
     * Walks dialog to refit panel to core UI to plugin to its available hull mods. A null at any
     * step, or an exception, yields an empty list. Elements that are not specs are dropped.
     */
    private fun availableHullMods(dialog: UIPanelAPI): List<HullModSpecAPI> =
        runCatching {
            val refitPanel = GameAccess.invoke(dialog, "getRefitPanel")
            val coreUI = refitPanel?.let { GameAccess.invoke(it, "getCoreUI") }
            val plugin = coreUI?.let { GameAccess.invoke(it, "getPlugin") }
            (plugin?.let { GameAccess.invoke(it, "getAvailableHullMods") } as? List<*>)
                ?.filterIsInstance<HullModSpecAPI>()
        }.getOrNull().orEmpty()

    internal fun filterHullmods(
        dialog: UIPanelAPI,
        table: UIPanelAPI,
        rebuild: Boolean = true,
    ) {
        // Failures are logged rather than thrown, so a broken filter leaves the table as the
        // native code built it.
        runCatching {
            // Scroll is saved before any rebuild or removal and restored afterwards, so the
            // visible position survives filtering.
            val scroller = NativeTableAdapter.saveScroll(table)
            // resizeColumns passes rebuild = false. The sidebar's refresh callback decides for
            // itself.
            if (rebuild) NativeTableAdapter.rebuild(dialog)

            val rows = NativeTableAdapter.rows(table)
            // Identity map caches each row's spec, so rowSpec runs once per row.
            val specs = IdentityHashMap<Any, HullModSpecAPI?>()
            rows.forEach { specs[it] = rowSpec(it) }
            // The == true test keeps rows that have no spec. Only rows whose spec SelectionEngine
            // rejects are removed.
            val removed = rows.filter { row ->
                specs[row]?.let { spec ->
                    !SelectionEngine.accepts(spec, searchState)
                } == true
            }
            val accepted = rows.filterNot(removed::contains)
            // Favorite-first ordering applies only in NORMAL list mode. Other modes keep the
            // accepted rows in native order.
            val ordered = if (searchState.listMode == HullModListMode.NORMAL) {
                SelectionEngine.favoriteFirst(accepted, searchState.favoriteIds) { specs[it]?.id.orEmpty() }
            } else {
                accepted
            }
            // List equality, so reorder is attempted only when favorites actually moved.
            val shouldReorder = ordered != accepted
            if (removed.isNotEmpty()) NativeTableAdapter.remove(table, removed)
            // If reorder is refused, the removed rows stay removed and the remaining rows keep
            // native order.
            if (shouldReorder && !NativeTableAdapter.reorder(table, ordered)) {
                RFDebugLog.info("Hullmod favorite priority unavailable; preserving native row geometry and order")
            }
            NativeTableAdapter.restoreScroll(scroller)
            // Recording the signature here stops resizeColumns from refiltering the same rows on
            // the next call.
            NativeTableAdapter.header(table)?.let { appliedRows[it] = rowSignature(table) }
            if (RefitSettings.dumpUiDiagnostics) {
                RFDebugLog.info(
                    "Hullmod filter query='${searchState.currentSearch}' " +
                        "rows=${rows.size} accepted=${rows.size - removed.size}",
                )
            }
        }.onFailure { RFDebugLog.error("HullMod search filter failed", it) }
    }

    /**
     * Margin is the larger of 16 and the responsive padding: padding 10 gives 16, padding 24 gives
     * 24. With no resolvable viewport the dialog is not moved.
     */
    private fun constrainDialogPosition(dialog: UIPanelAPI) {
        val viewport = DialogViewportContext.resolve(dialog) ?: return
        val margin = max(16f, ResponsiveMetrics.forScreen(viewport.width, viewport.height).padding)
        viewport.place(dialog, DialogHorizontalPlacement.CENTER, margin)
    }

    private fun keepDialogOnTop(dialog: UIPanelAPI) {
        NativeDialogLayers.keepAboveWorkspace(dialog)
    }

    /**
     * Matches the exact picker class, or any panel exposing updateTable, tableRowSelected and
     * getRefitPanel.
     */
    private fun isHullModPicker(panel: UIPanelAPI): Boolean {
        return panel.javaClass.name == "com.fs.starfarer.coreui.refit.ModPickerDialogV3" ||
            (
                GameAccess.getMethodsMatching(panel, "updateTable").isNotEmpty() &&
                    GameAccess.getMethodsMatching(panel, "tableRowSelected").isNotEmpty() &&
                    GameAccess.getMethodsMatching(panel, "getRefitPanel").isNotEmpty()
                )
    }

    /**
     * The table is the first panel within three levels having getHeader, addRow and sort. After
     * the first successful layout for a header, later calls only refilter, and only when the row
     * signature differs.
     */
    private fun resizeColumns(dialog: UIPanelAPI) {
        reportOnce("dialog", "HullModUI: found ${dialog.javaClass.name}")
        val table = NativePanelTree.descendants(dialog, maxDepth = 3).firstOrNull { panel ->
            GameAccess.getMethodsMatching(panel, "getHeader").isNotEmpty() &&
                GameAccess.getMethodsMatching(panel, "addRow").isNotEmpty() &&
                GameAccess.getMethodsMatching(panel, "sort").isNotEmpty()
        }
        if (table == null) {
            reportOnce("no-table", "HullModUI: dialog found, but UITable was not found")
            return
        }
        // Called on every pass before the header checks. The overlay's refresh callback refilters
        // with a rebuild.
        HullModMarkOverlay.install(dialog, table, searchState) { filterHullmods(dialog, table) }
        val header = NativeTableAdapter.header(table)
            ?: run {
                reportOnce("no-header", "HullModUI: UITable found, but its header was unavailable")
                return
            }
        if (header in modifiedHeaders) {
            if (appliedRows[header] != rowSignature(table)) {
                filterHullmods(dialog, table, rebuild = false)
            }
            return
        }
        // A header that was attempted but never succeeded is left alone.
        if (header in attemptedHeaders) return
        val modified = runCatching {
            val columns = NativeTableAdapter.columns(table).takeIf(List<*>::isNotEmpty) ?: return@runCatching false
            // Supported column counts come from HullModTableColumns. Unsupported counts and
            // detected counts share one report key, so only whichever is logged first appears.
            val layout = HullModTableColumns.profile(columns.size) ?: run {
                reportOnce("columns-${columns.size}", "HullModUI: unsupported table column count=${columns.size}")
                return@runCatching false
            }
            reportOnce("columns-${columns.size}", "HullModUI: detected ${columns.size}-column hullmod table")
            // Each column's header button is the component field whose parent is the table header.
            val headerCells = columns.map { column ->
                GameAccess.getFieldsMatching(column, null, null, UIComponentAPI::class.java, true)
                    .mapNotNull { field -> field.get(column) as? UIComponentAPI }
                    .firstOrNull { it.getParent() === header }
                    ?: return@runCatching false
            }
            // Each column must expose exactly two float fields: its left and right edge.
            val slots = columns.map { column ->
                val candidates = GameAccess.getFieldsMatching(column, null, Float::class.javaPrimitiveType, null, false)
                if (candidates.size != 2) return@runCatching false
                candidates
            }
            val oldTableWidth = table.getWidth()
            val oldTableHeight = table.getHeight()

            // Current content width is the sum of header cell widths.
            val oldContentWidth = headerCells.sumOf { it.getWidth().toDouble() }
                .toFloat()
            val columnGap = LayoutDefinitions.resultColumnGap
            // For example, minimums of 100, 200 and 80 with a gap of 4 need 100 + 200 + 80 + 2 * 4
            // = 388.
            val requiredContentWidth = layout.minimums.sum() +
                columnGap * (layout.minimums.size - 1)
            // Marked before moveDesignFiltersToSidebar, because that call may already have changed
            // the dialog when a later step fails.
            attemptedHeaders += header
            val newTableWidth = moveDesignFiltersToSidebar(
                dialog = dialog,
                table = table,
                minimumTableContentWidth = requiredContentWidth,
            ) ?: return@runCatching false
            // Content shrinks or grows by the same amount as the table. Old content 600 with the
            // table going from 640 to 500 gives 460.
            val newContentWidth = oldContentWidth -
                (oldTableWidth - newTableWidth)
            // Must be finite and exceed the sum of the minimums; gaps are not counted in this
            // check.
            if (!newContentWidth.isFinite() || newContentWidth <= layout.minimums.sum()) {
                return@runCatching false
            }
            // The columns share what the gaps between them leave of the content width.
            val widths = HullModTableColumns.allocate(newContentWidth - columnGap * (columns.size - 1), layout)
            var left = 0f
            columns.forEachIndexed { index, columnValue ->
                val column = columnValue!!
                val cellComponent = headerCells[index]
                val width = widths[index]
                // Sorting by current value makes index 0 the left edge, whatever order reflection
                // returned the fields in.
                val fieldSlots = slots[index].sortedBy { (it.get<Any>(column) as Number).toFloat() }
                fieldSlots[0].set(column, left)
                fieldSlots[1].set(column, left + width)
                cellComponent.position.setSize(width, cellComponent.getHeight())
                cellComponent.position.inTL(left, 0f)
                GameAccess.invoke(cellComponent.position, "recompute")
                // After the last column, left includes one gap too many, which the header width
                // below removes.
                left += width + columnGap
            }
            (header as? UIComponentAPI)?.position?.apply {
                setSize(left - columnGap, height)
                GameAccess.invoke(this, "recompute")
            }
            // The native table update runs after the edges change. Content width and viewport
            // height are then scaled from the sizes captured before the sidebar move.
            GameAccess.invoke(dialog, "updateTable")
            NativeTableAdapter.resizeContentWidth(
                table,
                oldTableWidth,
                newTableWidth,
            )
            NativeTableAdapter.resizeViewportHeight(
                table,
                oldTableHeight,
                table.getHeight(),
            )
            // Filters without a rebuild, so the rows reflect the search state as soon as the
            // layout applies.
            filterHullmods(dialog, table, rebuild = false)
            true
        }.onFailure {
            reportOnce("exception", "HullModUI: layout failed: ${it.javaClass.simpleName}: ${it.message}")
            log.error("HullModUI layout exception", it)
            RFDebugLog.error("HullModUI layout exception", it)
        }.getOrDefault(false)
        // Success records the header and its row signature. Either outcome dumps diagnostics at
        // most once per header.
        if (modified) {
            modifiedHeaders += header
            appliedRows[header] = rowSignature(table)
            reportOnce("success", "HullModUI: moved design filters to the left sidebar")
            if (RefitSettings.dumpUiDiagnostics && dumpedHeaders.add(header)) {
                dumpLayoutSummary(dialog, table, header, success = true)
            }
        } else {
            reportOnce("unchanged", "HullModUI: layout prerequisites were not met")
            if (RefitSettings.dumpUiDiagnostics && dumpedHeaders.add(header)) {
                dumpLayoutSummary(dialog, table, header, success = false)
            }
        }
    }

    /**
     * Returns the new table width, or null when a prerequisite is missing or the sidebar cannot be
     * built. The tag panel's grandparent must be a sibling of the table.
     */
    private fun moveDesignFiltersToSidebar(
        dialog: UIPanelAPI,
        table: UIPanelAPI,
        minimumTableContentWidth: Float,
    ): Float? {
        val tags = findTags(dialog) ?: return null
        val tagHolder = tags.getParent() ?: return null
        val sourceColumn = tagHolder.getParent() ?: return null
        if (sourceColumn.getParent() !== table.getParent()) return null

        val oldTableWidth = table.getWidth()
        val oldTableHeight = table.getHeight()
        // Distance from the dialog's top down to the table's top, passed to the plan so the table
        // keeps its vertical offset.
        val tableTopInset = dialog.getTop() - table.getTop()
        val layoutParent = table.getParent() ?: return null
        // The plan's insets are from the dialog's top left; the table and sidebar are placed in this parent.
        val parentTopInset = dialog.getTop() - layoutParent.getTop()
        val parentLeftInset = layoutParent.getLeft() - dialog.getLeft()
        // Used only in the diagnostics event below.
        val nativeSidebarOffset =
            (sourceColumn.getLeft() - layoutParent.getLeft()).coerceAtLeast(0f)
        val nativeTableTrailingSpace =
            (dialog.getRight() - table.getRight()).coerceAtLeast(0f)
        val viewport = DialogViewportContext.resolve(dialog) ?: return null
        val viewportMeasurement = viewport.measure()
        // Outer inset is the responsive padding, but never below 1.
        val margin = max(1f, viewportMeasurement.metrics.padding)

        // Keeps the larger of the inset and the space already to the right of the table: inset 12
        // and native space 20 give 20.
        val reservedTrailingWidth = max(margin, nativeTableTrailingSpace)
        val plan = HullModLayoutPlan.measure(
            context = viewportMeasurement,
            sidebarLeftInset = margin,
            tableRightInset = reservedTrailingWidth,
            tableTopInset = tableTopInset,
            minimumTableContentWidth = minimumTableContentWidth,
            maximumHeight = RefitSettings.pickerHeightMode
                .equals("Maximum", ignoreCase = true),
        ) ?: return null

        if (RefitSettings.dumpUiDiagnostics) {
            RFDebugLog.event(
                "hullmod",
                "measure",
                linkedMapOf(
                    "viewport" to linkedMapOf(
                        "x" to viewport.left,
                        "y" to viewport.bottom,
                        "w" to viewport.width,
                        "h" to viewport.height,
                    ),
                    "nativeSidebarOffset" to nativeSidebarOffset,
                    "nativeTableTrailingSpace" to nativeTableTrailingSpace,
                    "outerInset" to margin,
                    "reservedTrailingWidth" to reservedTrailingWidth,
                    "sidebarWidth" to plan.sidebarBounds.width,
                    "tableWidth" to plan.tableBounds.width,
                    "dialogWidth" to plan.dialogWidth,
                ),
            )
        }

        val sidebarWidth = plan.sidebarBounds.width
        // The table takes the sidebar's height, so both columns end at the same line.
        val tableHeight = plan.sidebarBounds.height
        val tableWidth = plan.tableBounds.width
        val tagWidth = SidebarLayout.contentWidth(sidebarWidth)

        val oldTagWidth = tags.getWidth()
        // The tag panel keeps its width in a single float field matching its current width.
        val tagWidthField = GameAccess.getFieldsMatching(tags, null, Float::class.javaPrimitiveType, null, false)
            .singleOrNull {
                val value = it.get(tags) as? Number
                value != null && abs(value.toFloat() - oldTagWidth) < 0.5f
            }
            ?: return null
        // Requires a single updateTags overload taking one primitive boolean.
        val updateTags = GameAccess.getMethodsMatching(dialog, "updateTags", 1)
            .singleOrNull { it.types == listOf(Boolean::class.javaPrimitiveType) }
            ?: return null

        val oldStoredTagWidth = tagWidthField.get<Any>(tags)
        // If writing the width or rebuilding the tags throws, the stored field and component width
        // are restored before the error propagates.
        try {
            tagWidthField.set(tags, tagWidth)
            tags.setWidth(tagWidth)
            updateTags.invoke(dialog, true)
        } catch (error: Exception) {
            tagWidthField.set(tags, oldStoredTagWidth)
            tags.setWidth(oldTagWidth)
            throw error
        }

        // A false result restores the tag width, retries updateTags without letting it throw, and
        // leaves the native layout in place.
        if (!HullModSidebarBuilder.replace(
                dialog = dialog,
                vanillaSidebar = sourceColumn,
                tags = tags,
                table = table,
                width = sidebarWidth,
                height = tableHeight,
                leftInset = plan.sidebarBounds.x - parentLeftInset,
                topInset = plan.sidebarBounds.y - parentTopInset,
                state = searchState,
                candidates = availableHullMods(dialog),
                filter = { rebuild -> filterHullmods(dialog, table, rebuild) },
            )
        ) {
            tagWidthField.set(tags, oldStoredTagWidth)
            tags.setWidth(oldTagWidth)
            runCatching { updateTags.invoke(dialog, true) }
            reportOnce("luna-fallback", "HullModUI: Luna sidebar creation failed; leaving native layout unchanged")
            return null
        }

        // Dialog and ancestors are resized only when either dimension differs by more than 0.1.
        val widthDelta = plan.dialogWidth - dialog.getWidth()
        val heightDelta = plan.dialogHeight - dialog.getHeight()
        if (abs(widthDelta) > 0.1f || abs(heightDelta) > 0.1f) {
            dialog.position.setSize(plan.dialogWidth, plan.dialogHeight)
            // Each ancestor between the table and the dialog, not counting the dialog, grows by
            // the same delta, clamped to at least 1.
            var ancestor = table.getParent()
            while (ancestor != null && ancestor !== dialog) {
                ancestor.position.setSize(
                    max(1f, ancestor.getWidth() + widthDelta),
                    max(1f, ancestor.getHeight() + heightDelta),
                )
                ancestor = ancestor.getParent()
            }
            (runCatching { GameAccess.invoke(dialog, "getHolo") }
                .getOrNull() as? UIComponentAPI)?.let { holo ->
                holo.position.setSize(
                    max(1f, holo.getWidth() + widthDelta),
                    max(1f, holo.getHeight() + heightDelta),
                )
            }
            GameAccess.invoke(dialog.position, "recompute")
        }

        // Table size and top-left position come from the plan, then the adapter scales the content
        // and viewport from the old to the new size.
        table.setWidth(tableWidth)
        table.setHeight(tableHeight)
        table.position.inTL(plan.tableBounds.x - parentLeftInset, plan.tableBounds.y - parentTopInset)
        GameAccess.invoke(table.position, "recompute")
        NativeTableAdapter.resizeContentWidth(table, oldTableWidth, tableWidth)
        NativeTableAdapter.resizeViewportHeight(table, oldTableHeight, tableHeight)
        reportOnce(
            "geometry",
            "HullModUI: table x=${table.getLeft()} y=${table.getBottom()} " +
                "w=${table.getWidth()} h=${table.getHeight()}; tags h=${tags.getHeight()}",
        )
        return tableWidth
    }

    /**
     * Tag panel is located the same way as in findTags. Its parent and grandparent bounds are
     * logged too, and failing child lists count as empty.
     */
    private fun dumpLayoutSummary(dialog: UIPanelAPI, table: UIPanelAPI, header: Any, success: Boolean) {
        val tags = NativePanelTree.descendants(dialog, 6).firstOrNull { panel ->
            GameAccess.getMethodsMatching(panel, "beginGroup").isNotEmpty() &&
                GameAccess.getMethodsMatching(panel, "addTag").isNotEmpty() &&
                GameAccess.getMethodsMatching(panel, "getSelected").isNotEmpty()
        }
        val children = runCatching { dialog.getChildrenCopy() }.getOrDefault(emptyList())
        RFDebugLog.event(
            "hullmod",
            "layout",
            linkedMapOf(
                "success" to success,
                "dialogClass" to dialog.javaClass.name,
                "dialog" to dialog.compactBounds(),
                "table" to table.compactBounds(),
                "headerClass" to header.javaClass.name,
                "columns" to NativeTableAdapter.columns(table).size,
                "dialogChildren" to children.size,
                "childClasses" to children.groupingBy { it.javaClass.name }.eachCount(),
                "tags" to tags?.compactBounds(),
                "tagParent" to tags?.getParent()?.compactBounds(),
                "tagScroll" to tags?.getParent()?.getParent()?.compactBounds(),
            ),
        )
    }

    /**
     * Reports left and bottom as x and y, along with size and the parent's class.
     */
    private fun UIComponentAPI.compactBounds(): Map<String, Any?> = linkedMapOf(
        "class" to javaClass.name,
        "x" to getLeft(),
        "y" to getBottom(),
        "w" to getWidth(),
        "h" to getHeight(),
        "parent" to getParent()?.javaClass?.name,
    )
    /**
     * Logging goes to the game log always, and to the debug log only when diagnostics are enabled.
     */
    private fun reportOnce(stage: String, message: String) {
        if (reportedStages.add(stage)) {
            log.info(message)
            if (RefitSettings.dumpUiDiagnostics) RFDebugLog.info(message)
        }
    }
}
