/*
 * Notifies the filter row when the damage-range row reports a change.
 */
package calvavo

import calvavo.ui.FilterRow

internal class ArrangeDamageRangeChanged(private val s: FilterRow) : () -> Unit {
    override fun invoke() {
        s.changed()
    }
}
