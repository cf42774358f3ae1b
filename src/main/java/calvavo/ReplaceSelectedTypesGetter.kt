/*
 * Reads the shared state's selected hull mod types through a function interface.
 */
package calvavo

private class ReplaceSelectedTypesGetter(private val state: HullModState) : () -> Set<String> {
    override fun invoke(): Set<String> = state.selectedHullModTypes
}
