/*
 * Draws the availability filter row as a localized heading followed by a grid with one button per
 * availability entry, and hands clicks to AvailabilitySelectHandler. Each button's selection is
 * read from WeaponState at every call, while its enabled flag comes from availabilityEnabled by
 * index.
 */
package calvavo

import java.awt.Color

import calvavo.ui.FilterRow
import calvavo.ui.LayoutRect
import calvavo.ui.PickerLayoutSpec
import calvavo.ui.PickerSlot
import calvavo.ui.ResponsiveMetrics

internal class AvailabilityRowRenderer(
    private val availability: List<Pair<Availability, Pair<String, Color>>>,
    private val layout: PickerLayoutSpec,
    private val metrics: ResponsiveMetrics,
    private val headingHeight: Float,
    private val headingOffset: Float,
    private val state: WeaponState,
    private val availabilityEnabled: BooleanArray,
    private val frame: NativePicker.Frame,
) : (FilterRow, LayoutRect) -> Unit {
    override fun invoke(s: FilterRow, r: LayoutRect) {
        WeaponPickerLayout.arrangeHeading(layout, metrics, headingHeight, PickerSlot.AVAILABILITY, s, r, I18n.text("filters.availability"))
        val cells = WeaponPickerLayout.arrangeButtonGrid(layout, metrics, headingOffset, PickerSlot.AVAILABILITY, r, availability.size)
        s.renderButtons(cells, availability.mapIndexed { index, pair ->
                val mode = pair.first
                FilterRow.ButtonSpec(
                    pair.second.first,
                    selected = state.availability == mode || (state.availability == Availability.ALL && (availabilityEnabled.getOrElse(index) { true })),
                    enabled = availabilityEnabled.getOrElse(index) { true },
                    color = pair.second.second,
                )
            },
            AvailabilitySelectHandler(availability, state, frame),
        )
    }
}
