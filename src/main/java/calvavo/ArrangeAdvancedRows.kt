/*
 * Draws the advanced weapon-property section of the filter panel. The heading is always drawn, and
 * the property blocks appear only while state.advancedOpen is true. Each block takes its bounds
 * from the advancedRows column, may show a subheading, and holds a three-cell button grid. The
 * grid labels come from a fixed option table that uses the same index as propertyGroups. Clicking
 * a cell passes that group and the chosen index to FilterSelection.selectOption.
 */
package calvavo

import calvavo.ui.FilterRow
import calvavo.ui.LayoutColumn
import calvavo.ui.LayoutRect
import calvavo.ui.NativeControls
import calvavo.ui.PickerLayoutSpec
import calvavo.ui.PickerSlot
import calvavo.ui.ResponsiveMetrics

internal class ArrangeAdvancedRows(
    private val state: WeaponState,
    private val advancedRows: LayoutColumn,
    private val propertyGroups: List<List<Flag>>,
    private val layout: PickerLayoutSpec,
    private val metrics: ResponsiveMetrics,
    private val headingHeight: Float,
    private val headingOffset: Float
) : (FilterRow, LayoutRect) -> Unit {
    override fun invoke(s: FilterRow, r: LayoutRect) {
        WeaponPickerLayout.arrangeHeading(
            layout, metrics, headingHeight, PickerSlot.WEAPON_PROPERTIES, s, r,
            I18n.text("filters.advanced")
        )
        // When the section is closed, the rows are neither measured nor placed; only the heading
        // shows.
        if (state.advancedOpen) {
            val titles = listOf(
                I18n.text("filters.firingType"),
                I18n.text("filters.pointDefense"),
                I18n.text("filters.ammunition")
            )
            // Row order matches the titles: firing type, point defense, ammunition. Index 0 in
            // each row is the "all" choice.
            val options = listOf(
                listOf(I18n.text("common.all"), I18n.text("firing.projectile"), I18n.text("firing.beam")),
                listOf(I18n.text("common.all"), I18n.text("defense.pd"), I18n.text("defense.nonPd")),
                listOf(I18n.text("common.all"), I18n.text("ammo.limited"), I18n.text("ammo.none"))
            )
            // The column is measured at the current width before it is arranged, so each child
            // rect is sized before it is read. The rows start below this slot's heading offset.
            advancedRows.measure(r.width)
            advancedRows.arrange(
                r.x,
                r.y +
                    WeaponPickerLayout.arrangeFilterHeadingOffset(
                        layout,
                        metrics,
                        headingOffset,
                        PickerSlot.WEAPON_PROPERTIES
                    ),
                r.width
            )
            val propertyBounds = advancedRows.childrenCopy().map { it.rect }
            // propertyBounds, titles and options are read by the same index, so propertyGroups
            // must not have more entries than any of them.
            propertyGroups.forEachIndexed { index, group ->
                val boundsRect = propertyBounds[index]
                val slotGroup = layout.group(PickerSlot.WEAPON_PROPERTIES)
                // The slot's own heading setting wins over the responsive default
                val showHeading =
                    slotGroup?.heading ?: metrics.sectionHeadingsVisible
                if (showHeading) {
                    val tip = s.panel.createUIElement(r.width, headingHeight, false)
                    NativeControls.subheading(tip, titles[index])
                    s.panel.addUIElement(tip)
                        .inTL(boundsRect.x, boundsRect.y)
                }
                // A grid of 3 cells matches the three options in each row.
                val cells =
                    WeaponPickerLayout.arrangeButtonGrid(
                        layout,
                        metrics,
                        headingOffset,
                        PickerSlot.WEAPON_PROPERTIES,
                        boundsRect,
                        3
                    )
                // A button shows as selected when FilterSelection.optionSelected reports its
                // choice index as active for this group.
                val specs = options[index].mapIndexed { choice, text ->
                    FilterRow.ButtonSpec(
                        text, FilterSelection.optionSelected(group, choice)
                    )
                }
                s.renderButtons(
                    cells, specs, ArrangeOptionSelect(group)
                )
            }
        }
    }
}
