/*
 * Builds the custom controls of the wing picker over the native picker dialog, and returns the
 * column count, inspector bounds and sidebar surface. Sizes come from the viewport's responsive
 * metrics, the active layout preset and PickerChromeLayout geometry. A toolbar row of search, an
 * optional source toggle and clear is placed first. Each filter section is then registered as a
 * deferred widget keyed by slot and gathered into a rail panel and, for some presets, a fixed
 * panel above the results. Those panels render only after PickerLayoutPlan supplies their bounds.
 * Positions are computed in inner-frame space and shifted into dialog space by fixed offsets.
 */
package calvavo

import com.fs.starfarer.api.loading.WingRole
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.awt.Color
import calvavo.ui.DamageIcons
import calvavo.ui.DamageRangeRow
import calvavo.ui.FilterRow
import calvavo.ui.GameAccess
import calvavo.ui.LayoutConstraints
import calvavo.ui.LayoutDefinitions
import calvavo.ui.LayoutGrid
import calvavo.ui.LayoutNode
import calvavo.ui.LayoutRect
import calvavo.ui.LayoutRow
import calvavo.ui.LayoutStyle
import calvavo.ui.ModSourceTree
import calvavo.ui.NativeControls
import calvavo.ui.OptionalRail
import calvavo.ui.PanelLayout
import calvavo.ui.PickerChromeLayout
import calvavo.ui.PickerKind
import calvavo.ui.PickerLayoutPlan
import calvavo.ui.PickerLayoutSpecs
import calvavo.ui.PickerSlot
import calvavo.ui.PickerToolbarLayout
import calvavo.ui.ResponsiveMetrics
import calvavo.ui.ResultWidthProfile
import calvavo.ui.SearchControl
import calvavo.ui.SidebarLayout
import calvavo.ui.SimpleWidget
import calvavo.ui.Typography
import calvavo.ui.Widget
import calvavo.ui.RangeControl
import calvavo.ui.buttonGrid
import calvavo.ui.attachOverlay
import calvavo.ui.mountPickerRail
import calvavo.ui.left
import calvavo.ui.top
import calvavo.ui.height
import kotlin.math.max
import kotlin.math.min

/** Lays out the native wing picker: toolbar, filter sections, rail and result list. */
object WingPickerLayout {
    /**
     * Result handed back to the caller: the column count also applied to the native list, a copy
     * of the plan's inspector bounds, and the panel that shows the visible filters (the fixed
     * panel when filters sit above the results, otherwise the mounted rail).
     */
    data class Arrangement(
        val columns: Int,
        val inspectorBounds: LayoutRect,
        val sidebarSurface: UIComponentAPI?,
    )

    /**
     * Requires a mounted viewport; if frame.viewport is null, requireNotNull throws
     * IllegalArgumentException before anything is placed. matches only chooses the header text,
     * and sources feed both the source-tree row count and the tree itself.
     */
    fun arrange(
        frame: NativePicker.Frame,
        state: WingState,
        sources: List<NativePicker.ModSource>,
        matches: Int,
    ): Arrangement {
        val host = frame.dialog
        /**
         * Inner-to-host offsets are taken once. X adds inner.left minus dialog.left, but Y adds
         * dialog.top minus inner.top, the reverse order. For example, inner.left 120 and
         * dialog.left 100 turn an inner x of 10 into a host x of 30.
         */
        val hostOffsetX = frame.inner.left - frame.dialog.left
        val hostOffsetY = frame.dialog.top - frame.inner.top
        fun hostX(x: Float): Float = x + hostOffsetX
        fun hostY(y: Float): Float = y + hostOffsetY
        /**
         * Wraps one paragraph in an overlay panel of the given size and places it in host
         * coordinates. It is used only for the results header and is never added to
         * topLevelControls, so the final loop does not raise it.
         */
        fun addLabel(text: String, x: Float, y: Float, width: Float, height: Float): CustomPanelAPI {
            val label = host.attachOverlay(width, height) { overlay, _ ->
                val labelElement = overlay.createUIElement(width, height, false)
                NativeControls.paragraph(labelElement, text)
                overlay.addUIElement(labelElement).inTL(0f, 0f)
            }
            label.position.inTL(hostX(x), hostY(y))
            return label
        }

        /**
         * picker and host are the same dialog object under two names; picker is passed to filter
         * rows and native calls, and host is used for placement.
         */
        val picker = frame.dialog
        val layout = PickerLayoutSpecs.resolve(PickerKind.WING, LayoutDefinitions.activeLayoutPreset)
        val viewport = requireNotNull(frame.viewport) { "Native picker has no mounted viewport" }
        /**
         * Every spacing value below (row height, gutter, padding, button gap, heading offset) and
         * the requested sidebar width come from this one measurement at the preset's rail size.
         */
        val rootMeasure = viewport.measure(layout.railSize)
        val metrics = rootMeasure.metrics
        val row = metrics.rowHeight
        val gap = metrics.gutter
        val inset = metrics.padding
        val heading = LayoutDefinitions.sectionHeadingHeight
        val sectionGap = LayoutDefinitions.contentGap
        val headingOffset = metrics.sectionHeadingOffset(heading, LayoutDefinitions.headingContentGap)
        val buttonGap = metrics.buttonGap
        val requestedSideWidth = rootMeasure.sidebarWidth
        val requestedColumns = PickerChromeLayout.resolveColumns(
            RefitSettings.fighterTwoColumnDisplay,
            layout.forceSingleColumn,
        )
        val widthRatio = if (layout.resultWidthProfile == ResultWidthProfile.ALTSTYLE) {
            LayoutDefinitions.altStyleWingResultWidthScale
        } else {
            LayoutDefinitions.resultItemWidthScale
        }
        /**
         * A native list width of 1 or less counts as unmeasured, and frame.listWidth is used
         * instead. The width is then scaled and floored. For example, native 0, frame width 400
         * and ratio 1.1 give 440, raised to resultColumnMinWidth if that is larger.
         */
        val listWidth = ((NativePicker.nativeListWidth(picker).takeIf { it > 1f } ?: frame.listWidth) * widthRatio)
            .coerceAtLeast(LayoutDefinitions.resultColumnMinWidth)
        /**
         * Chrome geometry decides columns, rail width and results placement. Its maximum width is
         * the smaller of the root constraint and the sidebar content budget, so the rail and
         * results never exceed either.
         */
        val chromeGeometry =
            PickerChromeLayout.measure(
                listWidth,
                requestedColumns,
                gap,
                OptionalRail(layout.railSide, layout.railVisible(state.sourcePanelOpen), requestedSideWidth),
                LayoutConstraints(
                    maxWidth = min(rootMeasure.constraints.maxWidth, SidebarLayout.pickerContentBudget(
                        viewport.width,
                        frame.width,
                        frame.listWidth,
                    )),
                ),
            )
        /**
         * If the geometry drops the rail width (null), the requested width is kept so the section
         * grids still have a size. The filter width removes the padding on both sides.
         */
        val sideWidth = chromeGeometry.railWidth ?: requestedSideWidth
        val filterWidth = sideWidth - inset * 2f
        val columns = chromeGeometry.columns
        val filterAreaX = frame.filterLeft
        val resultX = filterAreaX + chromeGeometry.resultsX
        val resultWidth = chromeGeometry.resultsWidth
        val fullWidth = chromeGeometry.fullWidth
        /**
         * Counts only rows not hidden under collapsed tree nodes. The "wings:modSources" key must
         * match the one given to ModSourceTree below, or the reserved height and the drawn tree
         * would disagree.
         */
        val sourceRows = SourceChoices.visibleRows(state, sources, "wings:modSources", SourceRowFilter)
        val sourceTreeHeight = SidebarLayout.rowsHeight(sourceRows, row, buttonGap) +
            LayoutDefinitions.sourceTreeBottomPadding
        val topLevelControls = mutableListOf<UIComponentAPI>()
        val sourceLabel = I18n.text("filters.modSource")
        val clearLabel = I18n.text("filters.clear")
        val sourceButtonWidth = measuredButtonWidth(row, sourceLabel)
        val clearButtonWidth = measuredButtonWidth(row, clearLabel)
        val toolbarFrame = PickerToolbarLayout.measure(
            chromeGeometry,
            filterAreaX,
            frame.headerHeight,
            row,
            layout.toolbarResultsOnly,
        )

        /**
         * Search grows to fill the row, while source and clear are pinned by equal min and max
         * widths. Cells are later read back by position, so the order of these add calls fixes
         * which rect belongs to which control.
         */
        val toolbar = LayoutRow("wingToolbar", gap).apply {
            add(LayoutNode("search", row, style = LayoutStyle(flexGrow = 1f)))
            if (layout.sourceIsToggle) {
                add(LayoutNode("source", row, style = LayoutStyle(minWidth = sourceButtonWidth, maxWidth = sourceButtonWidth)))
            }
            add(LayoutNode("clear", row, style = LayoutStyle(minWidth = clearButtonWidth, maxWidth = clearButtonWidth)))
        }
        /**
         * The row is measured before it is arranged, so the arranged rects use widths resolved for
         * this toolbar width.
         */
        toolbar.measure(toolbarFrame.width)
        toolbar.arrange(toolbarFrame.x, frame.headerHeight, toolbarFrame.width)

        val cells = toolbar.childrenCopy()
        val searchBounds = cells[0].rect
        val searchWidth = searchBounds.width
        val search = FilterRow(host, searchWidth, row, picker)
        topLevelControls += search.panel
        search.panel.position.inTL(hostX(searchBounds.x), hostY(searchBounds.y))
        /**
         * The first callback resets native and state filters and then marks the search row
         * changed. The last callback forwards search edits to PickerIntegration.searchChanged.
         */
        SearchControl(search.panel, searchWidth, row, state, {
            resetFilters(picker, state)
            search.changed()
        }, host, { PickerIntegration.searchChanged(picker, state) }).panel.position.inTL(0f, 0f)

        /**
         * Walks the toolbar cells in order: with the source toggle, clear is cell 2; without it,
         * clear is cell 1.
         */
        var nextToolbarCell = 1
        if (layout.sourceIsToggle) {
            val sourceBounds = cells[nextToolbarCell++].rect
            val sourceWidth = sourceBounds.width
            val sourcePanel = FilterRow(host, sourceWidth, row, picker)
            topLevelControls += sourcePanel.panel
            sourcePanel.panel.position.inTL(hostX(sourceBounds.x), hostY(sourceBounds.y))
            // The toggle only flips sourcePanelOpen. railVisible and the rail mounting below read
            // that flag, so the effect appears on the next arrangement.
            sourcePanel.renderButton(
                LayoutRect(0f, 0f, sourceWidth, row),
                FilterRow.ButtonSpec(sourceLabel, selected = state.sourcePanelOpen),
                { state.sourcePanelOpen = !state.sourcePanelOpen },
            )
        }
        val clearBounds = cells[nextToolbarCell].rect
        val clearWidth = clearBounds.width
        val clearPanel = FilterRow(host, clearWidth, row, picker)
        topLevelControls += clearPanel.panel
        clearPanel.panel.position.inTL(hostX(clearBounds.x), hostY(clearBounds.y))
        clearPanel.renderButton(
            LayoutRect(0f, 0f, clearWidth, row),
            FilterRow.ButtonSpec(clearLabel, tooltip = I18n.text("filters.clearTooltip")),
            { resetFilters(picker, state) },
        )

        /**
         * The filter body starts below the header, one toolbar row and one gutter.
         */
        val bodyTop = frame.headerHeight + row + gap

        // Native filters are retained data only; visible filters use CustomPanels below.
        frame.filters.position.setSize(0f, 0f)
        NativePicker.hideNativeFilters(frame.filters)
        /**
         * The rail panel is measured and laid out at this content width, which is separate from
         * filterWidth used for pre-measuring grids.
         */
        val sideContentWidth = SidebarLayout.contentWidth(sideWidth)

        val panel = PanelLayout(LayoutDefinitions.sidebarGap, inset)
        val filtersAboveResults = layout.filtersAboveResults
        val fixedPanel = PanelLayout(LayoutDefinitions.sidebarGap, inset)
        /**
         * Holds one deferred widget per slot; a later addSection for the same slot replaces the
         * earlier one. The damage and range branches below are exclusive, so DAMAGE_TYPE is
         * written at most once.
         */
        val sectionWidgets = mutableMapOf<PickerSlot, Widget>()
        fun applyHeading(
            slot: PickerSlot,
            s: FilterRow,
            r: LayoutRect,
            title: String,
        ) {
            // A per-group heading flag from the preset wins; without one, the metrics-wide default
            // decides.
            val shouldRenderHeading = layout.group(slot)?.heading ?: metrics.sectionHeadingsVisible
            if (!shouldRenderHeading) return
            s.panel.createUIElement(r.width, heading, false).also { element ->
                NativeControls.heading(element, title)
                element.position.setSize(r.width, heading)
                s.panel.addUIElement(element).inTL(r.x, r.y)
            }
        }
        /**
         * Mirrors applyHeading's rule, so node heights reserve heading space and content is pushed
         * down by exactly the amount the heading takes.
         */
        fun filterHeadingOffset(slot: PickerSlot): Float {
            val shouldRenderHeading = layout.group(slot)?.heading ?: metrics.sectionHeadingsVisible
            return if (shouldRenderHeading) headingOffset else 0f
        }
        /**
         * Read by button index; getOrElse treats any index past the end of this list as enabled.
         */
        val availabilityEnabled =
            NativePicker.availabilityEnabled(frame.filters)
        /**
         * Order is load-bearing: the index links each button to availabilityEnabled and to the
         * click handler's lookup.
         */
        val availabilityButtons = listOf(
            Availability.INVENTORY to (I18n.text("availability.owned") to Color(108, 124, 136)),
            Availability.PUBLIC_MARKET to (I18n.text("availability.legal") to Color(190, 158, 38)),
            Availability.BLACK_MARKET to (I18n.text("availability.illegal") to Color(158, 74, 28)),
        )
        addSection(
            sectionWidgets,
            PickerSlot.AVAILABILITY,
            LayoutNode(
                "availability",
                filterHeadingOffset(PickerSlot.AVAILABILITY) + row,
            ),
        ) { s, r ->
            applyHeading(PickerSlot.AVAILABILITY, s, r, I18n.text("filters.availability"))
            val cells = metrics.buttonGrid("availabilityBtns", availabilityButtons.size,
                    layout.group(PickerSlot.AVAILABILITY)?.columns ?: availabilityButtons.size)
            cells.measure(r.width)
            cells.arrange(r.x, r.y + filterHeadingOffset(PickerSlot.AVAILABILITY), r.width)
            // A button shows selected when its mode is active, or when nothing is narrowed (ALL)
            // and that button is enabled. With ALL and enabled [true, false, true], owned and
            // illegal light up and legal does not.
            s.renderButtons(cells, availabilityButtons.mapIndexed { index, (mode, spec) ->
                val (label, color) = spec
                FilterRow.ButtonSpec(
                    label,
                    selected = state.availability == mode ||
                        state.availability == Availability.ALL &&
                            availabilityEnabled.getOrElse(index) { true },
                    availabilityEnabled.getOrElse(index) { true },
                    color = color,
                )
            }) {
                val mode = availabilityButtons[it].first
                // Clicking the active mode returns to ALL, and any other click switches to that
                // mode. The result is then pushed into the retained native filters.
                state.availability = if (state.availability == mode) Availability.ALL else mode
                NativePicker.setAvailability(frame.filters, state.availability)
            }
        }
        /**
         * linkedMapOf keeps insertion order, so button index n+1 always maps to the nth role.
         */
        val roleItems = linkedMapOf(
            WingRole.INTERCEPTOR to "wingRole.interceptor",
            WingRole.FIGHTER to "wingRole.fighter",
            WingRole.BOMBER to "wingRole.bomber",
            WingRole.ASSAULT to "wingRole.assault",
            WingRole.SUPPORT to "wingRole.support",
        )
        val wingTypeIconHeight = row
        val wingRoleGroupColumns = layout.group(PickerSlot.WING_TYPE)?.columns ?: 3
        /**
         * Six cells (five roles plus All), three columns by default. This grid is measured at
         * filterWidth only to size the section node; the render lambda builds a fresh grid at the
         * final rect width.
         */
        val wingTypeGrid = metrics.buttonGrid("wingRoleBtns", roleItems.size + 1, wingRoleGroupColumns, wingTypeIconHeight)
        wingTypeGrid.measure(filterWidth)
        if (LayoutDefinitions.wingRoleSectionVisible) addSection(
            sectionWidgets,
            PickerSlot.WING_TYPE,
            LayoutNode(
                "wingRole",
                filterHeadingOffset(PickerSlot.WING_TYPE) + wingTypeGrid.rect.height,
            ),
        ) { s, r ->
            applyHeading(PickerSlot.WING_TYPE, s, r, I18n.text("filters.wingType"))
            val entries = roleItems.keys.toList()
            val flags = entries.map { state.roleFlag(it) }
            val roleCells = metrics.buttonGrid("wingRoleBtns", entries.size + 1,
                    layout.group(PickerSlot.WING_TYPE)?.columns ?: 3)
            roleCells.measure(r.width)
            roleCells.arrange(r.x, r.y + filterHeadingOffset(PickerSlot.WING_TYPE), r.width)
            // All sits at index 0 and the roles at 1 to 5, which is why multiOptionSelected and
            // selectGroup take the button index rather than the role index.
            val roleButtons = listOf(
                FilterRow.ButtonSpec(I18n.text("common.all"), FilterSelection.multiOptionSelected(flags, 0)),
            ) + entries.mapIndexed { index, role ->
                FilterRow.ButtonSpec(
                    I18n.text(roleItems.getValue(role)),
                    FilterSelection.multiOptionSelected(flags, index + 1),
                )
            }
            s.renderButtons(roleCells, roleButtons) { FilterSelection.selectGroup(flags, it) }
        }
        /**
         * The order kinetic, HE, energy, frag must match damageNames and the index that
         * DamageIcons.path receives.
         */
        val damage = listOf(
            state.kineticDamage,
            state.heDamage,
            state.energyDamage,
            state.fragDamage,
        )
        val damageNames =
            listOf(
                I18n.text("damage.kinetic"),
                I18n.text("damage.highExplosive"),
                I18n.text("weaponType.energy"),
                I18n.text("damage.fragmentation"),
            )
        /**
         * When the preset combines damage with range, a single DamageRangeRow under the
         * DAMAGE_TYPE slot replaces both sections, and no RANGE widget is registered.
         */
        val combineDamageWithRange =
            layout.combines(PickerSlot.DAMAGE_TYPE, PickerSlot.RANGE)
        val damageColumns = layout.group(PickerSlot.DAMAGE_TYPE)?.columns ?: LayoutDefinitions.damageGridColumns
        /**
         * The row height is forced to one row only in the combined case. This grid serves solely
         * to size the separate damage section.
         */
        val wingDamageGrid =
            DamageIcons.grid(metrics, filterWidth, if (combineDamageWithRange) row else null, damageColumns)
        if (LayoutDefinitions.wingDamageSectionVisible && !combineDamageWithRange) addSection(
            sectionWidgets,
            PickerSlot.DAMAGE_TYPE,
            LayoutNode(
                "damage",
                filterHeadingOffset(PickerSlot.DAMAGE_TYPE) + wingDamageGrid.rect.height,
            ),
        ) { s, r ->
            applyHeading(PickerSlot.DAMAGE_TYPE, s, r, I18n.text("filters.damageType"))
            val cells = DamageIcons.grid(metrics, r.width, columns = damageColumns)
            // The grid is arranged at its own measured width rather than r.width, so it may not
            // span the whole section.
            cells.arrange(r.x, r.y + filterHeadingOffset(PickerSlot.DAMAGE_TYPE), cells.rect.width)
            renderDamageButtons(damage, damageNames, metrics, s, cells)
        }
        if (LayoutDefinitions.wingMannedSectionVisible) addSection(
            sectionWidgets,
            PickerSlot.MANNING,
            LayoutNode(
                "manned",
                filterHeadingOffset(PickerSlot.MANNING) + row,
            ),
        ) { s, r ->
            applyHeading(PickerSlot.MANNING, s, r, I18n.text("filters.manned"))
            val flags = listOf(
                state.manned to I18n.text("manned.crewed"),
                state.unmanned to I18n.text("manned.unmanned"),
            )
            val cells = metrics.buttonGrid("mannedBtns", flags.size,
                    layout.group(PickerSlot.MANNING)?.columns ?: flags.size)
            cells.measure(r.width)
            cells.arrange(r.x, r.y + filterHeadingOffset(PickerSlot.MANNING), r.width)
            // A click is passed to FilterSelection.select with both manned flags and the clicked
            // one.
            s.renderButtons(cells, flags.map { (flag, label) ->
                FilterRow.ButtonSpec(label, flag.isEnabled)
            }) { index ->
                FilterSelection.select(
                    flags.map { it.first },
                    flags[index].first,
                )
            }
        }
        /**
         * The combined row reserves exactly one row, with no heading offset, since applyHeading is
         * not called here.
         */
        if (combineDamageWithRange && LayoutDefinitions.wingDamageSectionVisible) {
            addSection(
                sectionWidgets,
                PickerSlot.DAMAGE_TYPE,
                LayoutNode("damageAndRange", row),
            ) { s, r ->
                DamageRangeRow.render(s, r, metrics, state, I18n.text("filters.engagementRange")) {
                    s.changed()
                }
            }
        } else addSection(
            sectionWidgets,
            PickerSlot.RANGE,
            LayoutNode(
                "range",
                filterHeadingOffset(PickerSlot.RANGE) + row,
            ),
        ) { s, r ->
            applyHeading(PickerSlot.RANGE, s, r, I18n.text("filters.engagementRange"))
            RangeControl(s.panel, r.width, row, state, changed = { s.changed() }).panel.also { control ->
                control.position.setSize(r.width, row)
                control.position.inTL(r.x, r.y + filterHeadingOffset(PickerSlot.RANGE))
            }
        }
        /**
         * Grow weight lets the source tree absorb spare rail height when the panel is remeasured
         * against the rail bounds. Above-results layouts use 1; otherwise the preset weight
         * applies.
         */
        val sourceGrowWeight = if (filtersAboveResults) 1f else LayoutDefinitions.sourceTreeGrowWeight
        addSection(
            sectionWidgets,
            PickerSlot.MOD_SOURCE,
            LayoutNode(
                "source",
                filterHeadingOffset(PickerSlot.MOD_SOURCE) + sourceTreeHeight,
                style = LayoutStyle(flexGrow = sourceGrowWeight),
            ),
        ) { s, r ->
            applyHeading(PickerSlot.MOD_SOURCE, s, r, I18n.text("filters.modSource"))
            val headingOffset = filterHeadingOffset(PickerSlot.MOD_SOURCE)
            // The tree is never shorter than one row, even if the rect leaves less than that after
            // the heading.
            val treeHeight = max(r.height - headingOffset, row)
            ModSourceTree(s.panel, r.width, treeHeight, row, buttonGap, picker, state, sources, "wings:modSources").panel.also { tree ->
                tree.position.setSize(r.width, treeHeight)
                tree.position.inTL(r.x, r.y + headingOffset)
            }
        }
        /**
         * Only slots the preset lists are placed, in the preset's order. mapNotNull drops slots
         * whose section was hidden and therefore never registered.
         */
        layout.filterGroups(PickerSlot.RAIL).mapNotNull { sectionWidgets[it.slot] }.forEach(panel::add)
        layout.filterGroups(PickerSlot.FIXED_FILTERS).mapNotNull { sectionWidgets[it.slot] }.forEach(fixedPanel::add)
        panel.measure(sideContentWidth)
        /**
         * The fixed panel is measured only for above-results layouts; its height becomes the
         * plan's fixed area, and null is passed otherwise.
         */
        if (filtersAboveResults) fixedPanel.measure(resultWidth)

        val resultHeaderTop = layout.resultHeaderTop(bodyTop)
        /**
         * Combines the metrics, chrome, toolbar frame and panel heights into final bounds for the
         * header, list, rail, fixed area and inspector, plus the dialog height. The Maximum height
         * mode match ignores case.
         */
        val plan = PickerLayoutPlan.measure(
            rootMeasure,
            layout,
            chromeGeometry,
            toolbarFrame,
            filterAreaX,
            bodyTop, resultHeaderTop,
            heading, sectionGap,
            if (filtersAboveResults) fixedPanel.rect.height else null,
            frame.height - frame.innerHeight,
            RefitSettings.pickerHeightMode.equals("Maximum", ignoreCase = true),
            sideWidth, gap,
        )
        /**
         * A zero match count selects a separate empty-state message instead of a count of zero.
         */
        addLabel(
            if (matches == 0) {
                I18n.text("results.emptyWings")
            } else {
                I18n.text("results.wingCount", "count" to matches)
            },
            plan.headerBounds.x,
            plan.headerBounds.y,
            plan.headerBounds.width,
            heading,
        )
        val totalHeight = plan.dialogHeight

        /**
         * Columns are set on the native list before the frame commits its new size and list
         * bounds.
         */
        NativePicker.setListColumns(frame.list, columns)
        /**
         * Content width is the space the chrome adds beyond the native list width, plus a right
         * gutter scaled by the metrics scale.
         */
        frame.commitLayout(
            extraWidth = fullWidth - frame.listWidth +
                SidebarLayout.rightGutter(
                    LayoutDefinitions.pickerRightSafeAreaWidth * metrics.scale,
                    viewport.width,
                    frame.width,
                    fullWidth - frame.listWidth,
                ),
            newHeight = totalHeight,
            listBounds = plan.listBounds,
        )
        /**
         * Remeasures the rail at its final height, so a growing source tree fills it. Without this
         * step, the rail keeps only its natural height.
         */
        if (sourceGrowWeight > 0f && layout.railVisible(state.sourcePanelOpen)) {
            panel.measure(sideContentWidth, plan.railBounds?.height ?: plan.inspectorBounds.height)
        }
        val sidebarHeight = panel.rect.height
        val returnedSidebar: UIComponentAPI?
        if (filtersAboveResults) {
            // Above-results layouts rely on the plan returning fixedBounds; the !! throws
            // NullPointerException if it is absent.
            val fixedBounds = plan.fixedBounds!!
            val fixed = FilterRow(host, fixedBounds.width, fixedBounds.height, picker)
            fixed.opaque = true
            fixed.panel.position.inTL(hostX(fixedBounds.x), hostY(fixedBounds.y))
            // The fixed panel is arranged at its final width before insertion, so the deferred
            // section renderers get correct rects.
            fixedPanel.arrange(fixedBounds.width)
            fixedPanel.insert(fixed)
            returnedSidebar = fixed.panel
            topLevelControls += fixed.panel
            // In this mode the rail holds only what the preset places there and is mounted only
            // while the source panel is open.
            if (state.sourcePanelOpen) topLevelControls += host.mountPickerRail(
                hostX(plan.railBounds!!.x),
                hostY(plan.railBounds.y),
                plan.railBounds.width,
                plan.railBounds.height,
                sideContentWidth,
                sidebarHeight,
                panel,
                picker,
            )
        } else {
            // Without filters above the results, the rail always carries the filters, so it is
            // mounted regardless of sourcePanelOpen and becomes the returned surface.
            returnedSidebar = host.mountPickerRail(
                hostX(plan.railBounds!!.x),
                hostY(plan.railBounds.y),
                plan.railBounds.width,
                plan.railBounds.height,
                sideContentWidth,
                sidebarHeight,
                panel,
                picker,
            )
            topLevelControls += returnedSidebar
        }

        // Bring every panel created above to the top of the host.
        for (control in topLevelControls) {
            // Raised in creation order, so controls created later end up above earlier ones.
            host.bringComponentToTop(control)
        }
        /**
         * Asks the host position to recompute through GameAccess. Any exception is swallowed by
         * runCatching, so a failure here does not stop the arrangement from being returned.
         */
        runCatching { GameAccess.invoke(host.position, "recompute") }
        return Arrangement(
            columns = columns,
            inspectorBounds = plan.inspectorBounds.copy(),
            sidebarSurface = returnedSidebar,
        )
    }

    /**
     * Clears the native picker filters first, then the wing state, so both hold defaults before
     * any callback redraws.
     */
    private fun resetFilters(
        picker: UIPanelAPI,
        state: WingState,
    ) {
        NativePicker.resetNativeFilters(picker)
        state.reset()
    }

    /**
     * A button is at least two rows wide, or label width plus reserved padding if larger. With a
     * row of 24, text 30 and reserved 20, that is max(48, 50) = 50.
     */
    private fun measuredButtonWidth(
        row: Float,
        text: String,
    ): Float =
        max(
            row * 2f,
            Typography.measure(text, "button") + LayoutDefinitions.buttonLabelReservedWidth,
        )

    private fun addSection(
        sectionWidgets: MutableMap<PickerSlot, Widget>,
        slot: PickerSlot,
        node: LayoutNode,
        render: (FilterRow, LayoutRect) -> Unit,
    ) {
        // Wraps the render lambda so it runs later with the rect the panel assigns. Nothing is
        // drawn here.
        sectionWidgets[slot] = SimpleWidget(node) { surface, target -> render(surface, target.rect) }
    }

    /**
     * Each damage button takes its image height from the matching grid cell, so cells must have at
     * least as many children as the damage list. A click selects the clicked flag among the four.
     */
    private fun renderDamageButtons(
        damage: List<Flag>,
        damageNames: List<String>,
        metrics: ResponsiveMetrics,
        s: FilterRow,
        cells: LayoutGrid,
    ) {
        s.renderButtons(
            cells,
            damage.mapIndexed { index, flag ->
                FilterRow.ButtonSpec(
                    text = damageNames[index],
                    selected = flag.isEnabled,
                    tooltip = I18n.text("damage.selectTooltip"),
                    iconPath = DamageIcons.path(index, metrics),
                    iconSize = cells.childrenCopy()[index].rect.height,
                    iconOnly = DamageIcons.enabled(metrics),
                )
            },
        ) { FilterSelection.select(damage, damage[it]) }
    }
}
