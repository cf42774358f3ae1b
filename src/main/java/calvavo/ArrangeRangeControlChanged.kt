/*
 * Notifies the filter row whenever the range control reports a change.
 */
package calvavo

import calvavo.ui.FilterRow

internal class ArrangeRangeControlChanged(private val s: FilterRow) : () -> Unit {
    override fun invoke() {
        s.changed()
    }
}
