package calvavo

/**
 * Captures a row index and multi flag so applySelection can run later without arguments.
 */
internal class HullModSourceSelectionAction(
    private val applySelection: (Int, Boolean) -> Unit,
    private val index: Int,
    private val multi: Boolean,
) : () -> Unit {
    override fun invoke() {
        applySelection(index, multi)
    }
}
