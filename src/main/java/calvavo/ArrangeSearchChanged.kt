/*
 * Callback that forwards search changes to PickerIntegration.searchChanged, together with the
 * picker and its weapon state.
 */
package calvavo

import com.fs.starfarer.api.ui.UIPanelAPI

internal class ArrangeSearchChanged(private val picker: UIPanelAPI, private val state: WeaponState) : () -> Unit {
    override fun invoke() {
        PickerIntegration.searchChanged(picker, state)
    }
}
