/*
 * Row renderer that hands the range filter to DamageRangeRow.render, with the localized range
 * label and a callback that marks the row changed.
 */
package calvavo

import calvavo.ui.DamageRangeRow
import calvavo.ui.FilterRow
import calvavo.ui.LayoutRect
import calvavo.ui.ResponsiveMetrics

internal class ArrangeDamageRange(private val metrics: ResponsiveMetrics, private val state: WeaponState) :
    (FilterRow, LayoutRect) -> Unit {
    override fun invoke(s: FilterRow, r: LayoutRect) {
        DamageRangeRow.render(
            s, r, metrics, state, I18n.text("filters.range"),
            ArrangeDamageRangeChanged(s)
        )
    }
}
