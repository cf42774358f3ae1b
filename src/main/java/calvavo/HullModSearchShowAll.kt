/*
 * Reapplies the filter with true and leaves all selection state untouched.
 */
package calvavo

internal class HullModSearchShowAll(
    private val filter: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        filter(true)
    }
}
