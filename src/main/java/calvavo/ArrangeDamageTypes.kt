/*
 * Draws the damage-type section of the filter panel. It places a heading, then builds a grid of
 * damage icons and positions it under that heading. WeaponPickerLayout.arrangeRenderDamage then
 * fills the grid using the damage flags and their display names.
 */
package calvavo

import calvavo.ui.DamageIcons
import calvavo.ui.FilterRow
import calvavo.ui.LayoutRect
import calvavo.ui.PickerLayoutSpec
import calvavo.ui.PickerSlot
import calvavo.ui.ResponsiveMetrics

internal class ArrangeDamageTypes(
    private val metrics: ResponsiveMetrics,
    private val damageColumns: Int,
    private val layout: PickerLayoutSpec,
    private val headingHeight: Float,
    private val headingOffset: Float,
    private val damage: List<Flag>,
    private val names: List<String>
) : (FilterRow, LayoutRect) -> Unit {
    override fun invoke(s: FilterRow, r: LayoutRect) {
        WeaponPickerLayout.arrangeHeading(
            layout, metrics, headingHeight, PickerSlot.DAMAGE_TYPE, s, r,
            I18n.text("filters.damageType")
        )
        // The column count comes from the caller rather than from the row width alone.
        val grid = DamageIcons.grid(
            metrics,
            r.width,
            columns = damageColumns
        )
        // Arranged at the grid's own width, not r.width, and shifted down by this slot's heading
        // offset.
        grid.arrange(
            r.x,
            r.y +
                WeaponPickerLayout.arrangeFilterHeadingOffset(
                    layout,
                    metrics,
                    headingOffset,
                    PickerSlot.DAMAGE_TYPE
                ),
            grid.rect.width
        )
        // Called after arrange, so the grid passed in already holds its final position.
        WeaponPickerLayout.arrangeRenderDamage(
            damage, names, metrics, s, grid
        )
    }
}
