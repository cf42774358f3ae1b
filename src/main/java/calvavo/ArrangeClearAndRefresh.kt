/*
 * Callback that clears the picker's filters through WeaponPickerLayout.arrangeClear and then
 * notifies the search row.
 */
package calvavo

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.ui.FilterRow

internal class ArrangeClearAndRefresh(
    private val search: FilterRow,
    private val picker: UIPanelAPI,
    private val state: WeaponState
) : () -> Unit {
    override fun invoke() {
        WeaponPickerLayout.arrangeClear(picker, state)
        // Runs after the clear, so the notification follows the reset state.
        search.changed()
    }
}
