/*
 * Clears the picker state, reapplies the filter with true, then clears search focus.
 */
package calvavo

internal class HullModSearchReset(
    private val state: HullModState,
    private val filter: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        state.reset()
        filter(true)
        state.searchFocused = false
    }
}
