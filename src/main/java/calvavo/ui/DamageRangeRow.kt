/*
 * Lays out one horizontal row holding four damage-type toggle buttons, a range caption and a range
 * slider inside the given bounds. A LayoutRow splits the width: the icon grid and caption get
 * fixed widths, and the slider gets whatever is left. Each control is then drawn into its node's
 * rectangle on the shared side panel. Slider edits reach the caller through changed.
 */
package calvavo.ui

import com.fs.starfarer.api.ui.TooltipMakerAPI
import calvavo.FilterSelection
import calvavo.Flag
import calvavo.I18n
import calvavo.PickerState

internal object DamageRangeRow {
    fun render(
        side: FilterRow,
        bounds: LayoutRect,
        metrics: ResponsiveMetrics,
        state: PickerState,
        rangeLabel: String,
        changed: () -> Unit
    ) {
        val rowHeight = metrics.rowHeight
        val gap = metrics.buttonGap
        // This grid is sized against the full bounds width only to learn how wide the icon column
        // should be; it is rebuilt below for placement.
        val iconGrid = DamageIcons.grid(metrics, bounds.width, rowHeight)
        val labelWidth = Typography.measure(rangeLabel, "button") + metrics.padding
        val row = LayoutRow("damageAndRange", gap).apply {
            add(LayoutNode("damageIcons", rowHeight, style = LayoutStyle(preferredWidth = iconGrid.rect.width, maxWidth = iconGrid.rect.width)))
            add(LayoutNode("rangeLabel", rowHeight, style = LayoutStyle(preferredWidth = labelWidth, maxWidth = labelWidth)))
            // Only this node has a growth weight, so it absorbs the leftover width but never
            // shrinks below rowHeight.
            add(LayoutNode("rangeSlider", rowHeight, style = LayoutStyle(minWidth = rowHeight, flexGrow = 1f)))
        }
        // measure must run before arrange; controls is read by position, so indices 0 to 2 follow
        // the order the nodes were added.
        row.measure(bounds.width)
        row.arrange(bounds.x, bounds.y, bounds.width)
        val controls = row.childrenCopy()

        // filters and labels are paired by index, and the same index also picks the icon path and
        // cell, so both lists must keep this order.
        val filters: List<Flag> = listOf(state.kineticDamage, state.heDamage, state.energyDamage, state.fragDamage)
        val labels = listOf(
            I18n.text("damage.kinetic"),
            I18n.text("damage.highExplosive"),
            I18n.text("weaponType.energy"),
            I18n.text("damage.fragmentation")
        )
        val iconsRect = controls[0].rect
        val cells = DamageIcons.grid(metrics, iconsRect.width, rowHeight).apply {
            arrange(iconsRect.x, iconsRect.y, iconsRect.width)
        }
        side.renderButtons(
            cells,
            filters.indices.map { index ->
                FilterRow.ButtonSpec(
                    text = labels[index],
                    selected = filters[index].isEnabled,
                    tooltip = I18n.text("damage.selectTooltip"),
                    iconPath = DamageIcons.path(index, metrics),
                    iconSize = cells.childrenCopy()[index].rect.height,
                    iconOnly = DamageIcons.enabled(metrics)
                )
            }
        ) { index -> FilterSelection.select(filters, filters[index]) }

        val labelRect = controls[1].rect
        val labelTip = side.panel.createUIElement(labelRect.width, labelRect.height, false).apply {
            val fitted = Typography.fit(rangeLabel, labelRect.width, "button")
            NativeControls.paragraph(this, fitted, "button")
            // The tooltip with the full caption is added only when fit shortened the text.
            if (fitted != rangeLabel) {
                NativeControls.tooltip(this, this, rangeLabel, 380f, TooltipMakerAPI.TooltipLocation.ABOVE)
            }
        }
        side.panel.addUIElement(labelTip).inTL(labelRect.x, labelRect.y)

        val rangeRect = controls[2].rect
        RangeControl(side.panel, rangeRect.width, rangeRect.height, state, true, changed).apply {
            panel.position.setSize(rangeRect.width, rangeRect.height)
            panel.position.inTL(rangeRect.x, rangeRect.y)
        }
    }
}
