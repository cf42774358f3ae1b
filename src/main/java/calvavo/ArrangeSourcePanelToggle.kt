/*
 * Callback that flips whether the source panel is open in the shared weapon state.
 */
package calvavo

internal class ArrangeSourcePanelToggle(private val state: WeaponState) : () -> Unit {
    override fun invoke() {
        state.sourcePanelOpen = !state.sourcePanelOpen
    }
}
