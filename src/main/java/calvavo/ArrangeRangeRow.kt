/*
 * Draws the range filter section. It places a heading, then creates a RangeControl inside the
 * row's panel that is one row plus padding tall. The control is then sized and moved below the
 * heading offset for the RANGE slot, and its changes are reported back to the row.
 */
package calvavo

import calvavo.ui.FilterRow
import calvavo.ui.LayoutRect
import calvavo.ui.PickerLayoutSpec
import calvavo.ui.PickerSlot
import calvavo.ui.RangeControl
import calvavo.ui.ResponsiveMetrics

internal class ArrangeRangeRow(
    private val row: Float,
    private val metrics: ResponsiveMetrics,
    private val state: WeaponState,
    private val layout: PickerLayoutSpec,
    private val headingHeight: Float,
    private val headingOffset: Float
) : (FilterRow, LayoutRect) -> Unit {
    override fun invoke(s: FilterRow, r: LayoutRect) {
        WeaponPickerLayout.arrangeHeading(
            layout, metrics, headingHeight, PickerSlot.RANGE, s, r,
            I18n.text("filters.range")
        )
        // The control is built with a height of row plus metrics.padding. The same size is applied
        // to its panel just below, so the panel bounds match the control.
        val ctl = RangeControl(
            s.panel, r.width,
            row + metrics.padding, state,
            changed = ArrangeRangeControlChanged(s)
        )
        ctl.panel.position.setSize(
            r.width, row + metrics.padding
        )
        // Sits at the row's left edge, moved down by the slot's heading offset so it clears the
        // heading.
        ctl.panel.position.inTL(
            r.x,
            r.y +
                WeaponPickerLayout.arrangeFilterHeadingOffset(
                    layout,
                    metrics,
                    headingOffset,
                    PickerSlot.RANGE
                )
        )
    }
}
