/*
 * Callback that marks the sort dropdown as closed in the shared weapon state.
 */
package calvavo

internal class ArrangeSortDropdownClose(private val state: WeaponState) : () -> Unit {
    override fun invoke() {
        state.sortDropdownOpen = false
    }
}
