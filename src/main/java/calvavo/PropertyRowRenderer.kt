/*
 * Draws the weapon-properties row as six fixed buttons in a grid, for firing, defense and ammo
 * choices, each selected when its flag is enabled; clicks go to PropertySelectHandler.
 */
package calvavo

import calvavo.ui.FilterRow
import calvavo.ui.LayoutRect
import calvavo.ui.PickerLayoutSpec
import calvavo.ui.PickerSlot
import calvavo.ui.ResponsiveMetrics

internal class PropertyRowRenderer(
    private val propertyGroups: List<List<Flag>>,
    private val layout: PickerLayoutSpec,
    private val metrics: ResponsiveMetrics,
    private val headingOffset: Float,
) : (FilterRow, LayoutRect) -> Unit {
    override fun invoke(s: FilterRow, r: LayoutRect) {
        val cells = WeaponPickerLayout.arrangeButtonGrid(layout, metrics, headingOffset, PickerSlot.WEAPON_PROPERTIES, r, 6, 6)
        val labels = listOf(
            I18n.text("firing.projectile"),
            I18n.text("firing.beam"),
            I18n.text("defense.pd"),
            I18n.text("defense.nonPd"),
            I18n.text("ammo.limited"),
            I18n.text("ammo.none"),
        )
        // Flattening lines flags up with labels by index, so propertyGroups must hold three pairs
        // in label order; fewer than six flags makes flags[index] throw.
        val flags = propertyGroups.flatten()
        s.renderButtons(cells, labels.mapIndexed { index, label -> FilterRow.ButtonSpec(label, selected = flags[index].isEnabled) },
            PropertySelectHandler(propertyGroups),
        )
    }
}
