/*
 * Writes a given set into the shared state's selected hull mod types.
 */
package calvavo

private class ReplaceSelectedTypesSetter(private val state: HullModState) : (Set<String>) -> Unit {
    override fun invoke(value: Set<String>) {
        state.selectedHullModTypes = value
    }
}
