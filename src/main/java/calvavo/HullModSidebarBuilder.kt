/*
 * Builds a replacement hull-mod filter sidebar for the refit dialog and swaps it in for the
 * vanilla one. It reads the vanilla tag panel's tag ids and buttons, pairs them by position, and
 * lays out a panel with a type grid, a search box, favourites/blacklist mode toggles, tabs that
 * switch between a mod-source list and a collapsible design tree, and a hint. Every control reads
 * and writes the shared HullModState and then calls the supplied filter callback so the table
 * re-filters. Only after the whole panel is built does it check that the vanilla sidebar and table
 * share a parent, hide the vanilla sidebar, drop earlier copies and attach the new panel. Any
 * mismatch or exception makes it return false.
 */
package calvavo

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.loading.HullModSpecAPI
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import com.fs.starfarer.api.util.Misc
import lunalib.lunaExtensions.addLunaElement
import lunalib.lunaUI.elements.LunaElement
import org.apache.log4j.Logger
import calvavo.ui.DeferredUiActions
import calvavo.ui.GameAccess
import calvavo.ui.GameWindowLayout
import calvavo.ui.HullModSidebarLayout
import calvavo.ui.LayoutAlignment
import calvavo.ui.LayoutDefinitions
import calvavo.ui.LayoutStyle
import calvavo.ui.LunaTreeStyle
import calvavo.ui.NativeControls
import calvavo.ui.NativeTableAdapter
import calvavo.ui.ResponsiveMetrics
import calvavo.ui.SearchControl
import calvavo.ui.SidebarLayout
import calvavo.ui.Typography
import calvavo.ui.buttonGrid
import calvavo.ui.getBottom
import calvavo.ui.getChildrenCopy
import calvavo.ui.getHeight
import calvavo.ui.getLeft
import calvavo.ui.getParent
import calvavo.ui.getWidth
import kotlin.jvm.internal.Ref
import kotlin.math.max

/**
 * Stateless builder: all per-build state lives in locals captured by the closures that replace
 * creates, so repeated calls build independent sidebars.
 */
internal object HullModSidebarBuilder {
    private val log: Logger = Global.getLogger(HullModSidebarBuilder::class.java)

    /**
     * Returns true only when the new panel is attached. It returns false on a tag/button mismatch,
     * fewer than two button groups, a missing parent, a table that is not a sibling, or any caught
     * throwable. The filter callback gets true after selection, mode, search and clear changes.
     */
    fun replace(
        dialog: UIPanelAPI, vanillaSidebar: UIPanelAPI, tags: UIPanelAPI, table: UIPanelAPI,
        width: Float, height: Float, leftInset: Float, topInset: Float, state: HullModState,
        candidates: List<HullModSpecAPI>, filter: (Boolean) -> Unit,
    ): Boolean { return try {
        // If getAllTags does not yield a Collection, the build gives up before creating anything;
        // non-string entries are dropped.
        val ids = (GameAccess.invoke(tags, "getAllTags") as? Collection<*>)
            ?.filterIsInstance<String>() ?: return false
        // Falls back to the tag panel's own children when getGroups is not a List; only panel
        // children count as groups.
        val groups = (GameAccess.invoke(tags, "getGroups") as? List<*> ?: tags.getChildrenCopy())
            .filterIsInstance<UIPanelAPI>()
        // Groups without buttons are removed, so the last surviving group is the one used for
        // hull-mod types.
        val groupButtons = groups.map { group -> group.getChildrenCopy().filterIsInstance<ButtonAPI>() }
            .filter { it.isNotEmpty() }
        val buttons = groupButtons.flatten()
        // Ids and buttons are paired by position, so the counts must match. For example, 12 ids
        // and 11 buttons abort the build. An empty id list also aborts.
        if (ids.size != buttons.size || ids.isEmpty()) {
            RFDebugLog.info("HullModUI: Luna tag mapping mismatch ids=${ids.size}, buttons=${buttons.size}")
            return false
        }
        // The label is the button text; it falls back to the tag id when reading the text throws
        // or yields null or blank.
        val entries = ids.zip(buttons).map { (id, button) ->
            TagEntry(id, runCatching { button.text }.getOrNull().takeUnless { it.isNullOrBlank() } ?: id, button)
        }
        // Lets the type group's native buttons be mapped back to their tag entries.
        val byButton = entries.associateBy { it.nativeButton }
        // Checked before any UI is created; the type section assumes a distinct last group.
        if (groupButtons.size < 2) return false
        val typeGroupIndex = groupButtons.lastIndex
        // The Surface plugin serves as a marker so a later build can find and remove this panel
        // from the shared parent.
        val panel = Global.getSettings().createCustom(width, height, Surface())
        val window = GameWindowLayout.resolve(Global.getSettings())
        val metrics = ResponsiveMetrics.forScreen(window.width, window.height)
        val gap = metrics.buttonGap
        val rowHeight = metrics.rowHeight
        // Clamped to at least 1 so grid measurement never receives a zero or negative width.
        val contentWidth = width.coerceAtLeast(1f)
        val gridStyle = LayoutStyle(minHeight = rowHeight * 2f, horizontalAlignment = LayoutAlignment.Stretch)
        val sectionContentWidth = SidebarLayout.contentWidth(width)
        val root = panel.createUIElement(width, height, false)
        // Registry of every element's highlight function. refreshHighlights re-evaluates all of
        // them after any state change, and the design rebuild removes stale entries from it.
        val highlights = LinkedHashMap<LunaElement, () -> LunaTreeStyle.Highlight>()
        val activeHighlight = Misc.getBasePlayerColor().brighter()

        fun bindHighlight(element: LunaElement, current: () -> LunaTreeStyle.Highlight) {
            bindHighlight(highlights, element, current)
        }

        fun refreshHighlights() {
            refreshHighlights(highlights)
        }

        fun notifyChanged() {
            notifyChanged(table, this, filter, highlights, tags)
        }

        val typeButtons = groupButtons[typeGroupIndex]
        val typeEntries = typeButtons.mapNotNull { byButton[it] }
        // The first type entry is the catch-all option. Dropping it means indexOf returns -1 for
        // that entry, which becomes choice 0 below. With entries [all, A, B], choices are [A, B]
        // and clicking B gives choice 2.
        val typeChoices = typeEntries.drop(1).map { it.id }
        val typeTree = metrics.buttonGrid(
            "hullmodTypes",
            typeButtons.size,
            2,
            rowHeight,
            gridStyle,
        )
        // The first layout at full width only finds the natural content height that decides the
        // section's viewport height.
        typeTree.measure(contentWidth)
        typeTree.arrange(0f, 0f, contentWidth)
        val typeContentHeight = typeTree.rect.height
        // Height of the minimum row count plus the gaps between rows. For example, 3 rows of 24
        // with a gap of 4 give 3*24 + 2*4 = 80.
        val minimumTypeHeight = LayoutDefinitions.hullModTypeMinRows * rowHeight +
            (LayoutDefinitions.hullModTypeMinRows - 1) * gap
        val maximumTypeHeight = height * LayoutDefinitions.hullModTypeMaxHeightRatio
        // The cap is applied last, so if the minimum exceeds the height ratio, the cap wins and
        // the content scrolls.
        val typeHeight = max(minimumTypeHeight, typeContentHeight).coerceAtMost(maximumTypeHeight)
        // Only feeds the source-height budget below; the heading itself is added only when
        // headings are visible.
        val sectionHeadingHeight = metrics.sectionHeadingOffset(
            LayoutDefinitions.sectionHeadingHeight,
            LayoutDefinitions.headingContentGap,
        )
        if (metrics.sectionHeadingsVisible) {
            NativeControls.heading(root, I18n.text("hullmods.type"))
            root.addSpacer(LayoutDefinitions.headingContentGap)
        }
        val typePanel = Global.getSettings().createCustom(contentWidth, typeHeight, null)
        // The scroll wrapper gets the natural content height and reports the usable content width,
        // which the grid is re-laid to fit.
        val typeScroll = NativeControls.autoScrollContent(typePanel, contentWidth, typeHeight, typeContentHeight)
        val typeContent = typeScroll.element
        val typeWidth = typeScroll.contentWidth
        // The grid is re-measured at the scroll's content width so cells do not extend under a
        // scrollbar.
        typeTree.measure(typeWidth)
        typeTree.arrange(0f, 0f, typeWidth)
        // Sized to the re-arranged grid so every cell's position falls inside it.
        val typeView = Global.getSettings().createCustom(
            typeWidth,
            typeTree.rect.height,
            null,
        )
        // Builds one type cell whose selection is read and written through selectedIds and update
        // rather than touching state directly. With multiSelect false, a click goes through
        // optionalSingleSelection instead of groupSelection.
        fun makeElement(content: TooltipMakerAPI, entry: TagEntry, elementWidth: Float,
                        selectedIds: () -> Set<String>, update: (Set<String>) -> Unit,
                        choices: List<String>, multiSelect: Boolean): LunaElement {
            val element = LunaTreeStyle.alignRow(content.addLunaElement(elementWidth, rowHeight))
            Typography.apply(element.innerElement, "tree")
            element.addText(entry.label, Misc.getTextColor(), activeHighlight, emptyList())
            val textWidth = NativeControls.controlTextWidth(elementWidth)
            val paragraph = element.paragraph
            // The label is shortened to the available text width. The full label is used when
            // there is no paragraph or fit returns null, and the tooltip still shows the full
            // label.
            element.changeText(
                if (paragraph != null) LunaTreeStyle.fit(entry.label, textWidth) { paragraph.computeTextWidth(it) } ?: entry.label
                else entry.label,
                emptyList(),
            )
            element.centerText()
            NativeControls.tooltip(
                element,
                entry.label,
                LayoutDefinitions.sourceTreeTooltipWidth,
                TooltipMakerAPI.TooltipLocation.ABOVE,
            )
            // Option 0 stands for "all", so each choice is shifted by one.
            val choice = choices.indexOf(entry.id) + 1
            // An empty selected set counts as every choice selected. The list is rebuilt on each
            // evaluation, so it always reflects the current state.
            bindHighlight(element) {
                LunaTreeStyle.highlight(
                    FilterSelection.groupOptionSelected(
                        choices.map { selectedIds().isEmpty() || it in selectedIds() },
                        choice,
                    ),
                )
            }
            // Already-consumed events are skipped, and each handled click consumes its event, so
            // one click is acted on once.
            element.onClick { event ->
                if (event.isConsumed) {
                    return@onClick
                }
                // The empty set expands to all true before the selection rule is applied.
                val current = choices.map { selectedIds().isEmpty() || it in selectedIds() }
                val selected =
                    if (multiSelect) {
                        FilterSelection.groupSelection(current, choice, true)
                    } else {
                        FilterSelection.optionalSingleSelection(current, choice)
                    }
                // An all-true result is stored as the empty set, so "everything selected" and
                // "nothing filtered" share one state. With choices [A, B], the result [true, true]
                // stores emptySet.
                update(if (selected.all { it }) {
                    emptySet()
                } else {
                    // Keeps the selected ids in choice order.
                    choices.indices.filterTo(LinkedHashSet()) { selected[it] }.mapTo(LinkedHashSet()) { choices[it] }
                })
                notifyChanged()
                element.playClickSound()
                event.consume()
            }
            return element
        }
        // zip stops at the shorter of cells and entries, so surplus cells stay empty.
        typeTree.childrenCopy().zip(typeEntries).forEach { (cell, entry) ->
            val rect = cell.rect
            val holder = typeView.createUIElement(rect.width, rect.height, false)
            makeElement(
                holder,
                entry,
                rect.width,
                { state.selectedHullModTypes },
                { state.selectedHullModTypes = it },
                typeChoices,
                false,
            )
            // Each holder sits at its cell's arranged offset inside typeView.
            typeView.addUIElement(holder).inTL(rect.x, rect.y)
        }
        typeContent.addCustom(typeView, 0f).position.setXAlignOffset(0f)
        NativeControls.attach(typePanel, typeScroll)
        root.addCustom(typePanel, 0f).position.setXAlignOffset(0f)
        val sectionGap = LayoutDefinitions.sidebarGap
        // Its callback rebuilds the table on every change, so rows that a narrower query removed
        // come back when the query broadens.
        // Ctrl+R also shows the source view that the reset state holds, once the tabs below exist.
        lateinit var showStateView: () -> Unit
        val search = SearchControl(
            panel,
            contentWidth,
            metrics.rowHeight,
            state,
            { HullModSearchReset(state, filter)(); showStateView() },
            changed = HullModSearchShowAll(filter),
        )
        // The search panel is detached from the panel if attached, then re-added through root so
        // it takes its place in the vertical flow; a failed removal is ignored.
        runCatching { panel.removeComponent(search.panel) }
        root.addCustom(search.panel, sectionGap).position.setXAlignOffset(0f)
        root.addSpacer(sectionGap)
        // Two cells, one per list mode.
        val filterOptions = metrics.buttonGrid(
            "hullmodListMode",
            2,
            2,
            rowHeight,
            gridStyle,
        )
        filterOptions.measure(contentWidth)
        filterOptions.arrange(0f, 0f, contentWidth)
        // A single row tall, matching the two mode cells.
        val filterPanel = Global.getSettings().createCustom(filterOptions.rect.width, rowHeight, null)
        listOf(
            HullModListMode.FAVORITES to I18n.text("hullmods.favoritesOnly"),
            HullModListMode.BLACKLIST to I18n.text("hullmods.blacklistOnly"),
        ).zip(filterOptions.childrenCopy()).forEach { (option, cell) ->
            val (mode, label) = option
            val host = filterPanel.createUIElement(cell.rect.width, cell.rect.height, false)
            val element = LunaTreeStyle.alignRow(host.addLunaElement(cell.rect.width, cell.rect.height))
            Typography.apply(element.innerElement, "button")
            val color = Misc.getTextColor()
            element.addText(label, color, activeHighlight, emptyList())
            val textWidth = NativeControls.controlTextWidth(cell.rect.width)
            val paragraph = element.paragraph
            element.changeText(
                if (paragraph != null) LunaTreeStyle.fit(label, textWidth) { paragraph.computeTextWidth(it) } ?: label
                else label,
                emptyList(),
            )
            element.centerText()
            NativeControls.tooltip(
                element,
                I18n.text("hullmods.markingHint"),
                LayoutDefinitions.sourceTreeTooltipWidth,
                TooltipMakerAPI.TooltipLocation.ABOVE,
            )
            // Lit while state.listMode equals this mode; clicking the active mode returns to NORMAL.
            bindHighlight(element, ReplaceListModeHighlight(state, mode))
            element.onClick(ReplaceListModeClick(state, mode, filter, element, highlights))
            filterPanel.addUIElement(host).inTL(cell.rect.x, cell.rect.y)
        }
        root.addCustom(filterPanel, 0f).position.setXAlignOffset(0f)
        // A scratch element that is never added to the panel; it exists only to measure the hint
        // paragraph's height for the budget.
        val labelMeasure = panel.createUIElement(contentWidth, rowHeight, false)
        val hintHeight = NativeControls.paragraph(
            labelMeasure,
            I18n.text("hullmods.sourceSelectionHint"),
            "tooltip",
        ).position.height
        // Splits the remaining height to find how tall the source list viewport may be after the
        // fixed sections.
        val sourceBudget = HullModSidebarLayout.measure(
            width,
            height,
            typeHeight,
            rowHeight,
            sectionHeadingHeight,
            hintHeight,
            sectionGap,
            LayoutDefinitions.contentGap,
        )
        val sourceHeight = sourceBudget.sourceHeight
        // Hidden specs contribute neither mod sources nor designs.
        val visibleCandidates = candidates.filter { !it.isHidden }
        val sources = HullModSources.build(visibleCandidates)
        val availableSourceIds = sources.mapTo(LinkedHashSet()) { it.id }
        // Prunes saved source ids that no longer exist and keeps their order. Pruning to nothing
        // leaves the empty set, which means all sources.
        state.selectedHullModSourceIds = state.selectedHullModSourceIds
            .filterTo(LinkedHashSet(), availableSourceIds::contains)
        // Label 0 is the "all" row, so source i appears at label index i+1, which matches the
        // option indexes used in the selection rules.
        val sourceLabels = listOf(I18n.text("hullmods.allModSources")) + sources.map { it.name }
        // Builds a scrolling list with one row per label. The left button requests a multi-select
        // and the right button a single select, and both are handed to applySelection through the
        // panel's own DeferredUiActions plugin.
        fun sourcePanel(
            panelHeight: Float,
            labels: List<String>,
            isSelected: (Int) -> Boolean,
            applySelection: (Int, Boolean) -> Unit,
        ): CustomPanelAPI {
            val actions = DeferredUiActions()
            val panel = Global.getSettings().createCustom(width, panelHeight, actions)
            // The content height covers all rows plus the gaps between them, so the scroll wrapper
            // knows whether it must scroll.
            val contentHeight = SidebarLayout.rowsHeight(labels.size, rowHeight, gap)
            val scroll = NativeControls.autoScrollContent(panel, width, panelHeight, contentHeight)
            labels.forEachIndexed { index, label ->
                val element = LunaTreeStyle.alignRow(scroll.element.addLunaElement(scroll.contentWidth, rowHeight))
                Typography.apply(element.innerElement, "tree")
                LunaTreeStyle.fittedText(element, label, NativeControls.controlTextWidth(scroll.contentWidth), Misc.getTextColor(), activeHighlight)
                NativeControls.tooltip(element, label, LayoutDefinitions.sourceTreeTooltipWidth, TooltipMakerAPI.TooltipLocation.ABOVE)
                bindHighlight(element) { LunaTreeStyle.highlight(isSelected(index)) }
                element.onClick { event ->
                    if (event.isConsumed) {
                        return@onClick
                    }
                    // Only button-down events change the selection. Any other unconsumed event
                    // still plays the sound and is consumed.
                    if (event.isLMBDownEvent || event.isRMBDownEvent) {
                        val multi = event.isLMBDownEvent
                        actions.submit(HullModSourceSelectionAction(applySelection, index, multi))
                    }
                    element.playClickSound()
                    event.consume()
                }
                // A gap between rows but not after the last, matching rowsHeight.
                if (index != labels.lastIndex) scroll.element.addSpacer(gap)
            }
            NativeControls.attach(panel, scroll)
            return panel
        }

        // isSelected takes the label index, with 0 for the "all" row; as in the design tree, an
        // empty selection lights the "all" row and every source.
        val modPanel = sourcePanel(
            sourceHeight,
            sourceLabels,
            HullModSourceVisibilityFilter(state, sources),
            HullModSourceSelectionHandler(sources, state, table, this, filter, highlights, tags),
        )
        val designActions = DeferredUiActions()
        val designPanel = Global.getSettings().createCustom(width, sourceHeight, designActions)
        // Maps each design name to the source group that owns it; labels for owners also come from
        // here.
        val designOwners = HullModSources.designOwners(visibleCandidates)
        // Tree order: the vanilla design group first, then each mod source except the vanilla
        // sentinel id, then the shared group. Designs whose owner is not in this list never appear
        // in the tree.
        val groupOrder = listOf("design:vanilla") +
            sources.map { it.id }.filter { it != "__calvavo_vanilla__" } +
            "design:shared"
        // Distinct trimmed non-empty manufacturer names, sorted case-insensitively. distinct runs
        // before lowercasing, so names that differ only in case are both kept.
        val allDesigns = visibleCandidates
            .mapNotNull { spec -> spec.manufacturer?.trim()?.takeIf { it.isNotEmpty() } }
            .distinct()
            .sortedBy { it.lowercase() }
            .map { design -> Pair(design, designOwners.ownerFor(design)) }
        val designsByOwner = allDesigns.groupBy({ it.second }, { it.first })
        // Holds the current design scroll content so the next rebuild can remove it from
        // designPanel.
        val designContent = Ref.ObjectRef<NativeControls.ScrollContent?>()
        val designElements = mutableListOf<LunaElement>()
        // Owner rows toggle their node through this reference, so a rebuild can rerun itself.
        val rebuildDesignTree = Ref.ObjectRef<() -> Unit>()
        rebuildDesignTree.element = DesignSectionRebuilder(
            designContent, designElements, highlights, groupOrder, designPanel, width, sourceBudget,
            rowHeight, gap, designsByOwner, activeHighlight, state, designActions, allDesigns, table,
            this, filter, designOwners, rebuildDesignTree, tags,
        )
        // Builds the initial tree; later rebuilds happen only from owner-row toggles.
        rebuildDesignTree.element()
        root.addSpacer(sectionGap)
        val tabActions = DeferredUiActions()
        val tabOptions = metrics.buttonGrid(
            "hullmodSourceView",
            2,
            2,
            rowHeight,
            gridStyle,
        )
        tabOptions.measure(contentWidth)
        tabOptions.arrange(0f, 0f, contentWidth)
        val tabs = Global.getSettings().createCustom(tabOptions.rect.width, rowHeight, tabActions)
        // A fixed-size host that shows exactly one source panel at a time.
        val sourcePanelHost = Global.getSettings().createCustom(width, sourceHeight, null)
        val activeSourcePanel = Ref.ObjectRef<CustomPanelAPI?>()
        listOf(
            Triple(HullModSourceView.MOD, "hullmods.modSource", "hullmods.modSourceHint"),
            Triple(HullModSourceView.DESIGN, "hullmods.designSource", "hullmods.designSourceHint"),
        ).zip(tabOptions.childrenCopy()).forEach { (spec, cell) ->
            val (view, labelKey, hintKey) = spec
            val label = I18n.text(labelKey)
            val host = tabs.createUIElement(cell.rect.width, cell.rect.height, false)
            val element = LunaTreeStyle.alignRow(host.addLunaElement(cell.rect.width, cell.rect.height))
            Typography.apply(element.innerElement, "button")
            LunaTreeStyle.fittedText(
                element,
                label,
                NativeControls.controlTextWidth(cell.rect.width),
                Misc.getTextColor(),
                activeHighlight,
            )
            element.centerText()
            NativeControls.tooltip(
                element,
                I18n.text(hintKey),
                LayoutDefinitions.sourceTreeTooltipWidth,
                TooltipMakerAPI.TooltipLocation.ABOVE,
            )
            bindHighlight(element, SourceViewHighlight(state, view))
            element.onClick(HullModSourceTabClickListener(state, view, tabActions, element, activeSourcePanel, sourcePanelHost, modPanel, designPanel, highlights))
            tabs.addUIElement(host).inTL(cell.rect.x, cell.rect.y)
        }
        // Restores the saved view before tabs are placed, so the first frame already shows the
        // right panel.
        showStateView = { showSource(activeSourcePanel, sourcePanelHost, state, modPanel, designPanel, highlights, state.sourceView) }
        showStateView()
        root.addCustom(tabs, 0f).position.setXAlignOffset(0f)
        root.addSpacer(LayoutDefinitions.contentGap)
        // Same text as the scratch measurement above, so the height budget matches what is drawn.
        NativeControls.paragraph(
            root,
            I18n.text("hullmods.sourceSelectionHint"),
            "tooltip",
        )
        root.addSpacer(LayoutDefinitions.contentGap)
        root.addCustom(sourcePanelHost, 0f).position.setXAlignOffset(0f)
        panel.addUIElement(root)
        // Checked only after the full build; on failure the new panel is simply never attached.
        val parent = vanillaSidebar.getParent() ?: return false
        // Identity comparison: the table must share the exact same parent instance as the sidebar.
        if (table.getParent() !== parent) {
            RFDebugLog.info("HullModUI: sidebar and UITable are no longer siblings; enhanced sidebar skipped")
            return false
        }
        // The vanilla sidebar stays in place but is made invisible rather than removed.
        vanillaSidebar.opacity = 0f
        // Drop sidebars left over from an earlier build.
        parent.getChildrenCopy().filterIsInstance<CustomPanelAPI>()
            .filter { it.plugin is Surface }
            .forEach { component -> runCatching { parent.removeComponent(component) } }
        // Placed at the given insets, then the position is recomputed so the placement takes
        // effect.
        parent.addComponent(panel)
        panel.position.inTL(leftInset, topInset)
        GameAccess.invoke(panel.position, "recompute")
        if (RefitSettings.dumpUiDiagnostics) {
            // Recomputes both source content heights with the same formulas used to build them,
            // including the current collapse state.
            val modContentHeight = SidebarLayout.rowsHeight(sourceLabels.size, rowHeight, gap)
            val owners = groupOrder.filter { designsByOwner[it].orEmpty().isNotEmpty() }
            val designRows = 1 + owners.sumOf { owner ->
                1 + if (SourceTreeState.isCollapsed("hullmods:design:$owner")) 0 else designsByOwner[owner].orEmpty().size
            }
            val designContentHeight = SidebarLayout.rowsHeight(designRows, rowHeight, gap)
            RFDebugLog.event("hullmod_sidebar", "layout", linkedMapOf(
                "sidebarViewportWidth" to width,
                "fixedControlWidth" to contentWidth,
                "typeControlWidth" to typeWidth,
                "reservedScrollableWidth" to (width - sectionContentWidth),
                "type" to sectionDump(typeScroll, typeContentHeight),
                "modSource" to measuredSectionDump(width, sourceHeight, modContentHeight),
                "designSource" to linkedMapOf(
                    "viewportWidth" to width,
                    "contentWidth" to (designContent.element?.contentWidth ?: width),
                    "viewportHeight" to sourceHeight,
                    "preferredContentHeight" to designContentHeight,
                    "scrollRequired" to (designContentHeight > sourceHeight + 0.5f),
                ),
                "search" to compactBounds(search.panel),
                "listMode" to compactBounds(filterPanel),
                "sourceTabs" to compactBounds(tabs),
            ))
        }
        // Reached only after attachment succeeded.
        RFDebugLog.info("HullModUI: using Luna sidebar types=${typeButtons.size}, modSources=${sources.size}, designSources=${allDesigns.size}, tags=${entries.size}")
        true
    } catch (error: Throwable) {
        // Every throwable, including errors, is logged to both logs and turned into false so the
        // caller can fall back.
        log.error("HullModUI Luna sidebar exception", error)
        RFDebugLog.error("HullModUI Luna sidebar exception", error)
        false
    } }

    /**
     * Re-runs the vanilla tag check and the table filter while keeping the table's scroll
     * position. Every selection change in the sidebar ends here.
     */
    fun notifyChanged(
        table: UIPanelAPI, sidebar: HullModSidebarBuilder, filter: (Boolean) -> Unit,
        highlights: LinkedHashMap<LunaElement, () -> LunaTreeStyle.Highlight>, tags: UIPanelAPI,
    ) {
        // The scroll position is captured before filtering and restored afterwards, because
        // re-filtering can reset the table's scroll.
        val tableScroller = NativeTableAdapter.saveScroll(table)
        refreshHighlights(highlights)
        // A failing checkAll is ignored so the table filter still runs.
        runCatching { GameAccess.invoke(tags, "checkAll") }
        filter(true)
        NativeTableAdapter.restoreScroll(tableScroller)
    }

    /**
     * Pairs a tag id with its display label and the native button it was matched to by position.
     */
    private data class TagEntry(val id: String, val label: String, val nativeButton: ButtonAPI)
    /**
     * No behaviour of its own; it is used only as the marker for finding this builder's panels.
     */
    private class Surface : BaseCustomUIPanelPlugin()

    /**
     * Reports whether scrolling is needed from whether the scroll wrapper created a scroller.
     */
    private fun sectionDump(content: NativeControls.ScrollContent, preferredHeight: Float): Map<String, Any> =
        linkedMapOf(
            "viewportWidth" to content.viewportWidth,
            "contentWidth" to content.contentWidth,
            "viewportHeight" to content.viewportHeight,
            "preferredContentHeight" to preferredHeight,
            "scrollRequired" to (content.scroller != null),
        )

    /**
     * Derives scroll need arithmetically with a 0.5 tolerance. A preferred height of 100.4 in a
     * 100 viewport reports no scroll, and then the full width is reported as content width.
     */
    private fun measuredSectionDump(width: Float, height: Float, preferredHeight: Float): Map<String, Any> {
        val scrollRequired = preferredHeight > height + 0.5f
        return linkedMapOf(
            "viewportWidth" to width,
            "contentWidth" to if (scrollRequired) SidebarLayout.contentWidth(width) else width,
            "viewportHeight" to height,
            "preferredContentHeight" to preferredHeight,
            "scrollRequired" to scrollRequired,
        )
    }

    /**
     * Left, bottom, width and height of a component for the layout dump.
     */
    private fun compactBounds(component: UIComponentAPI): Map<String, Float> = linkedMapOf(
        "x" to component.getLeft(),
        "y" to component.getBottom(),
        "w" to component.getWidth(),
        "h" to component.getHeight(),
    )
}

/**
 * Registers an element's highlight function in the sidebar's map, so refreshHighlights re-evaluates
 * it after any state change, and paints it once.
 */
internal fun bindHighlight(
    highlights: LinkedHashMap<LunaElement, () -> LunaTreeStyle.Highlight>,
    element: LunaElement,
    current: () -> LunaTreeStyle.Highlight,
) {
    highlights[element] = current
    LunaTreeStyle.bind(element, current)
}

internal fun refreshHighlights(highlights: LinkedHashMap<LunaElement, () -> LunaTreeStyle.Highlight>) {
    highlights.forEach { (element, current) -> LunaTreeStyle.refresh(element, current) }
}

/**
 * Applies a click on design rows: choices are zero-based indexes into designEntries, whose first
 * members are the design names. An empty selection counts as every design, and a result with every
 * design selected is stored as the empty set.
 */
internal fun applyDesignSelection(
    designEntries: List<Pair<String, String>>, state: HullModState, table: UIPanelAPI,
    sidebarBuilder: HullModSidebarBuilder, filter: (Boolean) -> Unit,
    highlights: LinkedHashMap<LunaElement, () -> LunaTreeStyle.Highlight>, tags: UIPanelAPI,
    choices: Set<Int>, multi: Boolean,
) {
    val designs = designEntries.map { it.first }
    val current = designs.map { state.selectedHullModDesigns.isEmpty() || it in state.selectedHullModDesigns }
    val resolved = FilterSelection.groupSelection(current, choices, multi)
    state.selectedHullModDesigns = if (resolved.all { it }) {
        emptySet()
    } else {
        designs.indices.filterTo(LinkedHashSet()) { resolved[it] }.mapTo(LinkedHashSet()) { designs[it] }
    }
    HullModSidebarBuilder.notifyChanged(table, sidebarBuilder, filter, highlights, tags)
}

/**
 * Detaches the previously shown source panel before attaching the one for view, records the view
 * in state, and refreshes highlights so the tab buttons follow.
 */
internal fun showSource(
    activeSourcePanel: Ref.ObjectRef<CustomPanelAPI?>, sourceHost: CustomPanelAPI, state: HullModState,
    modPanel: CustomPanelAPI, designPanel: CustomPanelAPI,
    highlights: LinkedHashMap<LunaElement, () -> LunaTreeStyle.Highlight>, view: HullModSourceView,
) {
    activeSourcePanel.element?.let(sourceHost::removeComponent)
    state.sourceView = view
    // Any view other than MOD shows the design panel.
    val panelToShow = if (view == HullModSourceView.MOD) modPanel else designPanel
    activeSourcePanel.element = panelToShow
    sourceHost.addComponent(panelToShow).inTL(0f, 0f)
    refreshHighlights(highlights)
}
