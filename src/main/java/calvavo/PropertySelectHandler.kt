/*
 * Maps a button index to its flag pair and the flag within it, e.g. index 3 gives group 1, second
 * flag.
 */
package calvavo

internal class PropertySelectHandler(private val propertyGroups: List<List<Flag>>) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Buttons come in pairs, one pair per flag group.
        val group = propertyGroups[index / 2]
        FilterSelection.select(group, group[index % 2])
    }
}
