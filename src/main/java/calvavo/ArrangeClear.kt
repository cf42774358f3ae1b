/*
 * Callback that clears picker filters through WeaponPickerLayout.arrangeClear. Unlike
 * ArrangeClearAndRefresh, it sends no change notice to the search row.
 */
package calvavo

import com.fs.starfarer.api.ui.UIPanelAPI

internal class ArrangeClear(private val picker: UIPanelAPI, private val state: WeaponState) : () -> Unit {
    override fun invoke() {
        WeaponPickerLayout.arrangeClear(picker, state)
    }
}
