/*
 * Builds the weapon picker's own controls on top of a native picker dialog and resizes that
 * dialog. The controls are a search row, a favourite button and list-priority toggles, the filter
 * sections, and a result count with a sort menu. arrange resolves a layout preset and measures the
 * root, the column plan and the toolbar. It then registers each filter section as a widget keyed
 * by PickerSlot and splits those widgets into a rail panel and a fixed panel following the
 * preset's groups. PickerLayoutPlan then gives the final bounds, which are committed to the frame.
 * Button callbacks change WeaponState directly, and every created panel is placed through the
 * inner-to-host offsets.
 */
package calvavo

import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.awt.Color
import calvavo.filterpanels.createWeaponStatSortPanel
import calvavo.ui.DamageIcons
import calvavo.ui.FilterRow
import calvavo.ui.GameAccess
import calvavo.ui.LayoutColumn
import calvavo.ui.LayoutConstraints
import calvavo.ui.LayoutDefinitions
import calvavo.ui.LayoutGrid
import calvavo.ui.LayoutNode
import calvavo.ui.LayoutRect
import calvavo.ui.LayoutRow
import calvavo.ui.LayoutStyle
import calvavo.ui.NativeControls
import calvavo.ui.NativePopupPlacement
import calvavo.ui.OptionalRail
import calvavo.ui.PanelLayout
import calvavo.ui.PickerChromeLayout
import calvavo.ui.PickerKind
import calvavo.ui.PickerLayoutPlan
import calvavo.ui.PickerLayoutSpec
import calvavo.ui.PickerLayoutSpecs
import calvavo.ui.PickerRootLayout
import calvavo.ui.PickerSlot
import calvavo.ui.PickerToolbarLayout
import calvavo.ui.ResponsiveMetrics
import calvavo.ui.ResultWidthProfile
import calvavo.ui.SearchControl
import calvavo.ui.SidebarLayout
import calvavo.ui.SimpleWidget
import calvavo.ui.Typography
import calvavo.ui.Widget
import calvavo.ui.attachOverlay
import calvavo.ui.buttonGrid
import calvavo.ui.left
import calvavo.ui.mountPickerRail
import calvavo.ui.top

/**
 * Holds no state of its own apart from the colour constants at the bottom; everything arrange uses
 * comes from its arguments.
 */
object WeaponPickerLayout {
    /**
     * Result of arrange: the column count from the chrome plan, a copy of the inspector bounds,
     * and the panel mounted for the filters (the fixed filter row or the rail), if any.
     */
    data class Arrangement(val columns: Int, val inspectorBounds: LayoutRect, val sidebarSurface: UIComponentAPI?)

    /**
     * matches feeds the result count label, and matches + actions == 0 can show the empty hint. A
     * weapon type button is enabled only when its type is in availableKinds. availabilityEnabled is
     * read by index in the order inventory, public market, black market.
     */
    fun arrange(
        frame: NativePicker.Frame,
        state: WeaponState,
        sources: List<NativePicker.ModSource>,
        matches: Int,
        actions: Int,
        availableKinds: Set<WeaponAPI.WeaponType> = emptySet(),
        availabilityEnabled: BooleanArray = booleanArrayOf(true, true, true)
    ): Arrangement {
        /**
         * picker and host are the same dialog: picker is passed to native calls and host parents
         * every panel created here.
         */
        val picker = frame.dialog
        val layout = PickerLayoutSpecs.resolve(PickerKind.WEAPON, LayoutDefinitions.activeLayoutPreset)
        val host = frame.dialog
        // Offsets that map inner-panel coordinates onto the dialog host.
        val hostOffsetX = frame.inner.left - frame.dialog.left
        /**
         * Both offsets are added to inner coordinates. Example: inner.left 110 and dialog.left 100
         * give +10 on X, and dialog.top 500 with inner.top 480 gives +20 on Y.
         */
        val hostOffsetY = frame.dialog.top - frame.inner.top
        /**
         * Fails with an IllegalArgumentException if the viewport is not mounted, because every
         * size below depends on the screen dimensions.
         */
        val viewport = requireNotNull(frame.viewport) { "Native picker has no mounted viewport" }
        val screenWidth = viewport.width
        val screenHeight = viewport.height
        val root = PickerRootLayout.measure(screenWidth, screenHeight, layout.railSize)
        val geometry = root.metrics
        val requestedSideWidth = root.sidebarWidth
        /**
         * The gap between result columns is never smaller than the grid gutter.
         */
        val contentGap = maxOf(geometry.gutter, LayoutDefinitions.resultColumnGap)
        val rowH = geometry.rowHeight
        val headingH = LayoutDefinitions.sectionHeadingHeight
        val pad = geometry.padding
        val btnGap = geometry.buttonGap
        val sectionGap = LayoutDefinitions.groupGap * geometry.scale
        /**
         * childGap is the vertical space a visible section heading takes before its content
         * starts.
         */
        val childGap = geometry.sectionHeadingOffset(headingH, LayoutDefinitions.headingContentGap)

        /**
         * A native width of 1 or less is treated as unmeasured, and the frame's stored list width
         * is used instead.
         */
        val basePickerWidth = NativePicker.nativeListWidth(picker).takeIf { it > 1f } ?: frame.listWidth
        val itemWidthScale = if (layout.resultWidthProfile == ResultWidthProfile.ALTSTYLE) LayoutDefinitions.altStyleWeaponResultWidthScale else LayoutDefinitions.resultItemWidthScale
        /**
         * Example: a base width of 400 with a scale of 0.9 gives 360, which is raised to
         * resultColumnMinWidth if it is below that.
         */
        val layoutComponentWidth = (basePickerWidth * itemWidthScale).coerceAtLeast(LayoutDefinitions.resultColumnMinWidth)
        val requestedColumns = PickerChromeLayout.resolveColumns(RefitSettings.weaponTwoColumnDisplay, layout.forceSingleColumn)
        /**
         * The chrome is limited by both the root constraints and the sidebar content budget,
         * whichever is smaller.
         */
        val availableChromeWidth = minOf(root.constraints.maxWidth, SidebarLayout.pickerContentBudget(screenWidth, frame.width, frame.listWidth))
        /**
         * The rail is reserved only when filters are visible and the preset shows the rail for the
         * current sourcePanelOpen value.
         */
        val plan = PickerChromeLayout.measure(
            layoutComponentWidth,
            requestedColumns,
            contentGap,
            OptionalRail(layout.railSide, state.filtersVisible && layout.railVisible(state.sourcePanelOpen), requestedSideWidth),
            LayoutConstraints(maxWidth = availableChromeWidth)
        )
        /**
         * Falls back to the root's sidebar width when the plan reserved no rail.
         */
        val sideWidth = plan.railWidth ?: requestedSideWidth
        /**
         * The native list is switched to the planned column count before any result geometry is
         * derived from the plan.
         */
        NativePicker.setListColumns(frame.list, plan.columns)

        /**
         * Filters placed above the results share the results width; otherwise they use the sidebar
         * width.
         */
        val commonWidth = if (layout.filtersAboveResults) plan.resultsWidth else sideWidth
        val sourceRows = SourceChoices.visibleRows(state, sources, "weapons:modSources", SourceRowFilter)
        /**
         * The height of the source tree follows the number of visible source rows, plus fixed
         * bottom padding.
         */
        val sourceH = SidebarLayout.rowsHeight(sourceRows, rowH, btnGap) + LayoutDefinitions.sourceTreeBottomPadding
        val controlW = commonWidth - pad * 2f
        val advancedH = childGap + rowH
        /**
         * Three property rows, each a heading gap plus one button row, separated by sectionGap.
         * They are measured here so the open height of the properties section is known before the
         * sections are registered.
         */
        val advancedRows = LayoutColumn("advancedRows", sectionGap).apply {
            repeat(3) { add(LayoutNode("property$it", advancedH)) }
        }
        advancedRows.measure(controlW)
        /**
         * Adds one more heading gap on top of the rows to give the whole body height of the open
         * section.
         */
        val advancedBodyH = childGap + advancedRows.rect.height
        val resultsX = frame.filterLeft + plan.resultsX
        val resultW = plan.resultsWidth
        /**
         * The toolbar frame supplies the x and width used by both the search row and the actions
         * row.
         */
        val toolbarFrame = PickerToolbarLayout.measure(plan, frame.filterLeft, frame.headerHeight, rowH, layout.toolbarResultsOnly)
        val toolbarX = toolbarFrame.x
        val filterW = toolbarFrame.width
        /**
         * Popups are placed only after all controls are positioned, and controls are brought to
         * the top in this order at the end.
         */
        val popups = mutableListOf<NativePopupPlacement>()
        val controls = mutableListOf<CustomPanelAPI>()

        fun arrangeXInternal(xValue: Float): Float = xValue + hostOffsetX
        fun arrangeYInternal(yValue: Float): Float = yValue + hostOffsetY

        /**
         * Creates a FilterRow on the host, positions it through the offsets and records it in
         * controls so it is raised later. The height defaults to one row.
         */
        fun arrangeRowInternal(x: Float, yValue: Float, width: Float, height: Float = rowH): FilterRow = FilterRow(host, width, height, picker).also { r ->
            r.panel.position.inTL(arrangeXInternal(x), arrangeYInternal(yValue))
            controls += r.panel
        }

        /**
         * The label is a heading-height overlay. It is not added to controls, so the final loop
         * does not raise it.
         */
        fun arrangeLabelInternal(text: String, x: Float, yValue: Float, width: Float): CustomPanelAPI = host.attachOverlay(width, headingH) { overlay, _ ->
            val element = overlay.createUIElement(width, headingH, false)
            NativeControls.paragraph(element!!, text, "heading")
            overlay.addUIElement(element).inTL(0f, 0f)
        }.also { it.position.inTL(arrangeXInternal(x), arrangeYInternal(yValue)) }

        /**
         * A button is at least two rows wide. Example: rowH 24, text width 30 and a reserved width
         * of 20 give max(48, 50) = 50.
         */
        fun measuredButtonWidth(text: String): Float {
            return maxOf(rowH * 2f, Typography.measure(text, "button") + LayoutDefinitions.buttonLabelReservedWidth)
        }

        fun arrangeFilterHeadingOffset(slot: PickerSlot): Float = WeaponPickerLayout.arrangeFilterHeadingOffset(layout, geometry, childGap, slot)

        /**
         * The toolbar is a column: the search row, then an actions block made of a heading gap
         * plus one button row.
         */
        val toolbar = LayoutColumn("weaponToolbar", LayoutDefinitions.contentGap).apply {
            add(LayoutNode("search", rowH))
            add(LayoutNode("actions", childGap + rowH))
        }
        toolbar.measure(filterW)
        toolbar.arrange(toolbarX, frame.headerHeight, filterW)
        /**
         * The non-null assertions rely on the node names added just above.
         */
        val searchBounds = toolbar.node("search")!!.rect
        val actionsBounds = toolbar.node("actions")!!.rect

        val modSourceLabel = I18n.text("filters.modSource")
        val clearLabel = I18n.text("filters.clear")
        val toggleWidth = measuredButtonWidth(modSourceLabel)
        val clearWidth = measuredButtonWidth(clearLabel)
        /**
         * The search input grows to fill the row and keeps at least four row heights. The source
         * toggle and the clear button have fixed widths measured from their labels.
         */
        val searchRow = LayoutRow("weaponSearchControls", btnGap).apply {
            add(LayoutNode("searchInput", rowH, style = LayoutStyle(minWidth = rowH * 4f, flexGrow = 1f)))
            if (layout.sourceIsToggle) add(LayoutNode("sourceToggle", rowH, style = LayoutStyle(preferredWidth = toggleWidth, maxWidth = toggleWidth)))
            add(LayoutNode("clearSearch", rowH, style = LayoutStyle(preferredWidth = clearWidth, maxWidth = clearWidth)))
        }
        searchRow.measure(searchBounds.width)
        searchRow.arrange(searchBounds.x, searchBounds.y, searchBounds.width)

        /**
         * Children come back in the order they were added: the input at 0, the optional source
         * toggle next, then clear. actionIndex follows that order, so clear is at index 1 or 2.
         */
        val searchNodes = searchRow.childrenCopy()
        val searchCell = searchNodes.first().rect
        val search = arrangeRowInternal(searchCell.x, searchCell.y, searchCell.width)
        /**
         * The control's clear action resets both filter sets, and search changes are passed to
         * PickerIntegration.searchChanged.
         */
        SearchControl(search.panel, searchCell.width, rowH, state, ArrangeClearAndRefresh(search, picker, state), host, ArrangeSearchChanged(picker, state)).panel.position.inTL(0f, 0f)
        var actionIndex = 1
        if (layout.sourceIsToggle) {
            val b = searchNodes[actionIndex++].rect
            val sourceToggle = arrangeRowInternal(b.x, b.y, b.width)
            // The toggle shows as active while the source panel is open, and a click flips that
            // flag.
            sourceToggle.renderButton(LayoutRect(0f, 0f, b.width, rowH), FilterRow.ButtonSpec(modSourceLabel, state.sourcePanelOpen), ArrangeSourcePanelToggle(state))
        }
        val clearCell = searchNodes[actionIndex].rect
        val clear = arrangeRowInternal(clearCell.x, clearCell.y, clearCell.width)
        clear.renderButton(LayoutRect(0f, 0f, clearCell.width, rowH), FilterRow.ButtonSpec(clearLabel, tooltip = I18n.text("filters.clearTooltip")), ArrangeClear(picker, state))
        /**
         * The plugin's filters are always shown. The native filter panel is shrunk to zero size
         * and hidden so that only the plugin's filters remain.
         */
        state.filtersVisible = true
        frame.filters.position.setSize(0f, 0f)
        NativePicker.hideNativeFilters(frame.filters)

        /**
         * Two groups side by side, each a heading gap plus one row: the current weapon button and
         * the list priority toggles.
         */
        val toolbarGrid = LayoutRow("toolbarGroups", contentGap).apply {
            add(LayoutNode("currentWeapon", childGap + rowH))
            add(LayoutNode("listPriority", childGap + rowH))
        }
        toolbarGrid.measure(filterW)
        toolbarGrid.arrange(actionsBounds.x, actionsBounds.y, filterW)
        val actionNodes = toolbarGrid.childrenCopy()
        val currentRect = actionNodes[0].rect
        val priorityRect = actionNodes[1].rect
        /**
         * The labels appear only when headings are visible, but the button rows below are offset
         * by childGap either way.
         */
        if (geometry.sectionHeadingsVisible) {
            arrangeLabelInternal(I18n.text("toolbar.currentWeapon"), currentRect.x, currentRect.y, currentRect.width)
            arrangeLabelInternal(I18n.text("toolbar.listPriority"), priorityRect.x, priorityRect.y, priorityRect.width)
        }
        val action = arrangeRowInternal(currentRect.x, currentRect.y + childGap, currentRect.width)

        val ref = state.similarityReference
        val favoriteKey = state.favoriteSlotKey
        val favoriteID = ref?.weaponId
        /**
         * The favourite button is enabled only when both a slot key and a reference weapon id
         * exist. A click sets the opposite of the state read at layout time.
         */
        val favorited = favoriteKey != null && favoriteID != null && FavoriteWeapons.isFavorite(favoriteKey, favoriteID)
        action.renderButton(LayoutRect(0f, 0f, currentRect.width, rowH), FilterRow.ButtonSpec(
            if (favorited) I18n.text("favorites.remove") else I18n.text("favorites.add"),
            favorited,
            favoriteKey != null && favoriteID != null,
            I18n.text(if (favorited) "favorites.removeTooltip" else "favorites.saveTooltip", "weapon" to (ref?.weaponName ?: I18n.text("weapon.none")))
        ), ArrangeFavoriteToggle(favoriteKey, favoriteID, favorited))

        val priority = arrangeRowInternal(priorityRect.x, priorityRect.y + childGap, priorityRect.width)
        /**
         * Three buttons in three columns, so all priority toggles sit in one row.
         */
        val priorityGrid = geometry.buttonGrid("weaponPriorities", 3, 3, rowH)
        priorityGrid.measure(priorityRect.width); priorityGrid.arrange(0f, 0f, priorityRect.width)
        /**
         * Alternate compositions use the short label keys; the order must match the index handling
         * in the callback below.
         */
        val priorityLabels = if (layout.usesAltComposition) listOf(I18n.text("priority.similarShort"), I18n.text("priority.favoritesShort"), I18n.text("priority.sameSizeShort")) else listOf(I18n.text("priority.similar"), I18n.text("priority.favorites"), I18n.text("priority.sameSize"))
        priority.renderButtons(priorityGrid, listOf(
            FilterRow.ButtonSpec(priorityLabels[0], state.similarWeapons.isEnabled, ref != null, I18n.text("priority.referenceTooltip", "weapon" to (ref?.weaponName ?: I18n.text("weapon.none")))),
            FilterRow.ButtonSpec(priorityLabels[1], state.favoriteWeaponsFirst.isEnabled, tooltip = I18n.text("priority.favoritesTooltip")),
            FilterRow.ButtonSpec(priorityLabels[2], state.sameSizeFirst, tooltip = I18n.text("priority.sameSizeTooltip"))
        ), ToggleOptionHandler(state))

        /**
         * The filter body starts one content gap below the whole toolbar column.
         */
        val bodyTop = toolbar.rect.y + toolbar.rect.height + contentGap

        /**
         * This order must match names and the icon index passed to DamageIcons.path.
         */
        val damage = listOf(state.kineticDamage, state.heDamage, state.energyDamage, state.fragDamage)
        /**
         * Each pair is one selection group: PropertyRowRenderer serves the compact properties row,
         * ArrangeAdvancedRows the open layout of the properties section.
         */
        val propertyGroups = listOf(
            listOf(state.projectileWeapons, state.beamWeapons),
            listOf(state.pdWeapons, state.nonpdWeapons),
            listOf(state.ammoWeapons, state.nonAmmoWeapons)
        )

        /**
         * side holds the rail sections and fixedSide holds the filters placed above the results.
         * Slots are assigned to each from the preset's group lists, not from the insertion order
         * of groups.
         */
        val side = PanelLayout(LayoutDefinitions.sidebarGap, pad)
        val fixedSide = PanelLayout(LayoutDefinitions.sidebarGap, pad)
        val groups = LinkedHashMap<PickerSlot, Widget>()
        /**
         * The position in this list is the index into availabilityEnabled.
         */
        val availability = listOf(
            Availability.INVENTORY to (I18n.text("availability.owned") to ownedColor),
            Availability.PUBLIC_MARKET to (I18n.text("availability.legal") to legalColor),
            Availability.BLACK_MARKET to (I18n.text("availability.illegal") to illegalColor)
        )
        val kinds = listOf(
            WeaponAPI.WeaponType.BALLISTIC to (I18n.text("weaponType.ballistic") to ballisticColor),
            WeaponAPI.WeaponType.ENERGY to (I18n.text("weaponType.energy") to energyColor),
            WeaponAPI.WeaponType.MISSILE to (I18n.text("weaponType.missile") to missileColor)
        )
        /**
         * The energy damage label reuses the weapon-type key.
         */
        val names = listOf(I18n.text("damage.kinetic"), I18n.text("damage.highExplosive"), I18n.text("weaponType.energy"), I18n.text("damage.fragmentation"))

        /**
         * Registers a widget for the slot whose rendering is deferred until the widget is laid
         * out. Registering the same slot again replaces the earlier widget.
         */
        fun section(slot: PickerSlot, node: LayoutNode, render: (FilterRow, LayoutRect) -> Unit) { groups[slot] = SimpleWidget(node) { r, n -> render(r, n.rect) } }
        section(PickerSlot.AVAILABILITY, LayoutNode("availability", arrangeFilterHeadingOffset(PickerSlot.AVAILABILITY) + rowH),
            AvailabilityRowRenderer(availability, layout, geometry, headingH, childGap, state, availabilityEnabled, frame))
        section(PickerSlot.WEAPON_TYPE, LayoutNode("weaponType", arrangeFilterHeadingOffset(PickerSlot.WEAPON_TYPE) + rowH),
            WeaponKindRowRenderer(kinds, layout, geometry, headingH, childGap, availableKinds, state))
        /**
         * The damage grid is measured up front so its height can size the damage section. Its row
         * height is fixed to rowH when damage and range share one row.
         */
        val combineDamageRange = layout.combines(PickerSlot.DAMAGE_TYPE, PickerSlot.RANGE)
        val damageColumns = layout.group(PickerSlot.DAMAGE_TYPE)?.columns ?: LayoutDefinitions.damageGridColumns
        val damageGrid = DamageIcons.grid(geometry, controlW, if (combineDamageRange) rowH else null, damageColumns)
        /**
         * The compact layout is used when the preset gives the properties group 6 or more columns;
         * the default of 3 keeps the collapsible section.
         */
        val compactProperties = (layout.group(PickerSlot.WEAPON_PROPERTIES)?.columns ?: 3) >= 6
        if (compactProperties) {
            section(PickerSlot.WEAPON_PROPERTIES, LayoutNode("properties", rowH), PropertyRowRenderer(propertyGroups, layout, geometry, childGap))
        }
        else {
            // When closed, the section is only as tall as its heading, or zero without one. When
            // open and headed, it is at least weaponAdvancedSectionMinHeight.
            val advancedHeight = when {
                !state.advancedOpen -> if (layout.group(PickerSlot.WEAPON_PROPERTIES)?.heading ?: geometry.sectionHeadingsVisible) headingH else 0f
                else -> (if (layout.group(PickerSlot.WEAPON_PROPERTIES)?.heading ?: geometry.sectionHeadingsVisible) maxOf(LayoutDefinitions.weaponAdvancedSectionMinHeight, advancedBodyH) else advancedBodyH)
            }
            section(PickerSlot.WEAPON_PROPERTIES, LayoutNode("advanced", advancedHeight),
                ArrangeAdvancedRows(state, advancedRows, propertyGroups, layout, geometry, headingH, childGap))
        }
        /**
         * In the combined case only DAMAGE_TYPE is registered. groups[RANGE] stays absent and the
         * ?.let calls below skip it.
         */
        if (combineDamageRange) {
            section(PickerSlot.DAMAGE_TYPE, LayoutNode("damageAndRange", rowH), ArrangeDamageRange(geometry, state))
        }
        else {
            section(PickerSlot.DAMAGE_TYPE, LayoutNode("damage", arrangeFilterHeadingOffset(PickerSlot.DAMAGE_TYPE) + damageGrid.rect.height),
                ArrangeDamageTypes(geometry, damageColumns, layout, headingH, childGap, damage, names))
            // The range section adds one padding below the slider row.
            section(PickerSlot.RANGE, LayoutNode("range", arrangeFilterHeadingOffset(PickerSlot.RANGE) + rowH + geometry.padding),
                ArrangeRangeRow(rowH, geometry, state, layout, headingH, childGap))
        }
        /**
         * The source section is the one that grows to fill leftover height, with weight 1 when
         * filters sit above the results.
         */
        val sourceFlex = if (layout.filtersAboveResults) 1f else LayoutDefinitions.sourceTreeGrowWeight
        section(PickerSlot.MOD_SOURCE, LayoutNode("source", arrangeFilterHeadingOffset(PickerSlot.MOD_SOURCE) + sourceH, style = LayoutStyle(flexGrow = sourceFlex)),
            ArrangeModSourceRow(rowH, btnGap, picker, state, sources, layout, geometry, headingH, childGap))
        /**
         * Only slots named in the preset's rail and fixed-filter lists are mounted; other
         * registered sections are dropped.
         */
        for (group in layout.filterGroups(PickerSlot.RAIL)) groups[group.slot]?.let(side::add)
        for (group in layout.filterGroups(PickerSlot.FIXED_FILTERS)) groups[group.slot]?.let(fixedSide::add)
        val sideContentWidth = SidebarLayout.contentWidth(sideWidth)
        /**
         * fixedSide is measured only for the above-results layout, because its height is passed to
         * PickerLayoutPlan.
         */
        side.measure(sideContentWidth); if (layout.filtersAboveResults) fixedSide.measure(commonWidth)
        val headerTop = layout.resultHeaderTop(bodyTop)
        /**
         * The height mode is compared to "Maximum" ignoring case; any other value is treated as
         * not maximum.
         */
        val layoutPlan = PickerLayoutPlan.measure(root, layout, plan, toolbarFrame, frame.filterLeft, bodyTop, headerTop, rowH, LayoutDefinitions.contentGap, if (layout.filtersAboveResults) fixedSide.rect.height else null, frame.height - frame.innerHeight, RefitSettings.pickerHeightMode.equals("Maximum", ignoreCase = true), sideWidth, contentGap)
        var y = layoutPlan.headerBounds.y
        /**
         * The count label takes the left half and the sort control is right-aligned in the other
         * half. Example: width 600 with a gap of 8 gives 296 each.
         */
        val sortWidth = (resultW - btnGap) / 2f
        val countText = if (matches == 0) I18n.text("results.emptyWeapons") else I18n.text("results.weaponCount", "count" to matches)
        /**
         * Centres the label vertically in the row. Example: rowH 28 and headingH 20 move it down
         * by 4; the offset never goes negative.
         */
        arrangeLabelInternal(countText, resultsX, y + ((rowH - headingH) / 2f).coerceAtLeast(0f), sortWidth)
        val popupHost = frame.inner
        val (sort, sortMenu) = host.createWeaponStatSortPanel(sortWidth, rowH, picker, state, popupHost)
        sort.position.inTL(arrangeXInternal(resultsX + resultW - sortWidth), arrangeYInternal(y))
        /**
         * If the sort menu's plugin is a FilterRow, it is made opaque, clears sortDropdownOpen when
         * dismissed and re-places itself after each advance.
         */
        sortMenu?.let { menu ->
            val placement = NativePopupPlacement(sort, menu, popupHost, LayoutDefinitions.popupGap * geometry.scale)
            (menu.plugin as? FilterRow)?.apply {
                opaque = true
                dismiss = ArrangeSortDropdownClose(state)
                afterAdvance = ArrangeSortPlacementResize(placement)
            }
            popups += placement
        }
        y += rowH
        y += LayoutDefinitions.contentGap
        val listY = layoutPlan.listBounds.y
        val targetHeight = layoutPlan.dialogHeight
        val listH = layoutPlan.listBounds.height
        val sidebarHeight = layoutPlan.railBounds?.height ?: layoutPlan.inspectorBounds.height
        /**
         * Measures the rail again at the planned height so the growing source section fills the
         * rail.
         */
        if (sourceFlex > 0f && layout.railVisible(state.sourcePanelOpen)) side.measure(sideContentWidth, sidebarHeight)
        val sideHeight = side.rect.height
        /**
         * The extra width is the planned chrome width beyond the native list width.
         */
        val contentExtraWidth = plan.fullWidth - frame.listWidth
        val rightGutter = SidebarLayout.rightGutter(LayoutDefinitions.pickerRightSafeAreaWidth * geometry.scale, screenWidth, frame.width, contentExtraWidth)
        /**
         * The dialog is resized with the extra width plus the right gutter, and the list receives
         * the planned bounds.
         */
        frame.commitLayout(contentExtraWidth + rightGutter, targetHeight, layoutPlan.listBounds)
        /**
         * The hint is drawn only when nothing matches, there are no actions, and the frame's
         * listIsLastOriginal check passes.
         */
        if (matches + actions == 0 && frame.listIsLastOriginal()) arrangeLabelInternal(I18n.text("results.emptyHint"), resultsX + 6f, listY + 20f, resultW - 12f)
        /**
         * When filters sit above the results, the fixed sections go into an opaque row at
         * fixedBounds that is raised right away, and the rail is mounted only while the source
         * panel is open. Otherwise the rail alone is mounted at railBounds. The non-null
         * assertions expect the plan to supply those bounds.
         */
        var sideMounted: UIComponentAPI? = null; if (state.filtersVisible) { if (layout.filtersAboveResults) { val b=layoutPlan.fixedBounds!!; val r=arrangeRowInternal(b.x, b.y, b.width, b.height); r.opaque = true; fixedSide.arrange(b.width); fixedSide.insert(r); host.bringComponentToTop(r.panel); if (state.sourcePanelOpen) { val sb=layoutPlan.railBounds!!; controls += host.mountPickerRail(arrangeXInternal(sb.x), arrangeYInternal(sb.y), sb.width, sb.height, sideContentWidth, sideHeight, side, picker) }; sideMounted = r.panel } else { val sb=layoutPlan.railBounds!!; val sideComponent = host.mountPickerRail(arrangeXInternal(sb.x), arrangeYInternal(sb.y), sb.width, sb.height, sideContentWidth, sideHeight, side, picker); sideMounted = sideComponent; controls += sideComponent } }
        /**
         * Controls are raised in creation order, so later panels end up above earlier ones. Popups
         * are then placed against the final positions.
         */
        for (panel in controls) host.bringComponentToTop(panel); for (p in popups) p.arrange()
        /**
         * Any failure of the reflective recompute call is swallowed.
         */
        runCatching { GameAccess.invoke(host.position, "recompute") }

        /**
         * The inspector bounds are copied so the caller gets its own instance.
         */
        return Arrangement(plan.columns, layoutPlan.inspectorBounds.copy(), sideMounted)
    }

    // Resets both the native picker filters and the plugin's own filter state.
    internal fun arrangeClear(picker: UIPanelAPI, state: WeaponState) {
        NativePicker.resetNativeFilters(picker)
        state.clearFilters()
    }

    /**
     * The preset's per-group heading flag overrides the metrics default; the offset is
     * headingOffset when a heading shows and 0 otherwise.
     */
    internal fun arrangeFilterHeadingOffset(layout: PickerLayoutSpec, metrics: ResponsiveMetrics, headingOffset: Float, slot: PickerSlot): Float =
        if (layout.group(slot)?.heading ?: metrics.sectionHeadingsVisible) headingOffset else 0f

    internal fun arrangeHeading(layout: PickerLayoutSpec, metrics: ResponsiveMetrics, headingHeight: Float, slot: PickerSlot, r: FilterRow, bounds: LayoutRect, text: String) {
        // Uses the same visibility test as arrangeFilterHeadingOffset. If the two differ,
        // content either overlaps the heading or leaves an empty gap.
        if (!(layout.group(slot)?.heading ?: metrics.sectionHeadingsVisible)) return
        val tip = r.panel.createUIElement(bounds.width, headingHeight, false)
        NativeControls.heading(tip!!, text)
        tip.position.setSize(bounds.width, headingHeight)
        r.panel.addUIElement(tip).inTL(bounds.x, bounds.y)
    }

    /**
     * A column count set in the preset wins over the argument. The grid is placed below the
     * heading offset for that slot.
     */
    internal fun arrangeButtonGrid(layout: PickerLayoutSpec, metrics: ResponsiveMetrics, headingOffset: Float, slot: PickerSlot, bounds: LayoutRect, count: Int, columns: Int = count): LayoutGrid {
        val configuredColumns = layout.group(slot)?.columns ?: columns
        val grid = metrics.buttonGrid("controls", count, configuredColumns)
        grid.measure(bounds.width)
        grid.arrange(bounds.x, bounds.y + arrangeFilterHeadingOffset(layout, metrics, headingOffset, slot), bounds.width)
        return grid
    }

    internal fun arrangeRenderDamage(damage: List<Flag>, names: List<String>, metrics: ResponsiveMetrics, r: FilterRow, grid: LayoutGrid) {
        val cells = grid.childrenCopy()
        val specs = damage.mapIndexed { index, flag ->
            FilterRow.ButtonSpec(
                names[index],
                flag.isEnabled,
                tooltip = I18n.text("damage.selectTooltip"),
                iconPath = DamageIcons.path(index, metrics),
                iconSize = cells[index].rect.height,
                iconOnly = DamageIcons.enabled(metrics)
            )
        }
        // Selection runs over all four damage flags, with the clicked one as the target.
        r.renderButtons(grid, specs) { index -> FilterSelection.select(damage, damage[index]) }
    }

    /**
     * Colours for the weapon type buttons, followed by colours for the availability buttons.
     */
    private val ballisticColor = Color(210, 180, 48)
    private val energyColor = Color(48, 132, 184)
    private val missileColor = Color(74, 138, 30)
    private val ownedColor = Color(108, 124, 136)
    private val legalColor = Color(190, 158, 38)
    private val illegalColor = Color(158, 74, 28)
}
