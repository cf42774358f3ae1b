/*
 * Click handler that applies a chosen option index to its flag group.
 */
package calvavo

internal class ArrangeOptionSelect(
    private val group: List<Flag>
) : (Int) -> Unit {
    override fun invoke(choice: Int) {
        FilterSelection.selectOption(group, choice)
    }
}
