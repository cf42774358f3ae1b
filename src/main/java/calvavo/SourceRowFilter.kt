/*
 * Keeps a source row only when SourceTreeState does not report its key as collapsed.
 */
package calvavo

internal object SourceRowFilter : (String) -> Boolean {
    override fun invoke(key: String): Boolean {
        return !SourceTreeState.isCollapsed(key)
    }
}
