/*
 * Tracks which tree nodes are collapsed in a JSON object that is read lazily on first use. Each
 * toggle flips a flag and writes the whole object back, unless the read failed.
 */
package calvavo

import org.json.JSONObject

class SourceTreePreferences(
    private val read: () -> JSONObject,
    private val write: (JSONObject) -> Unit,
    private val failed: (Throwable) -> Unit,
) {
    private var writable = true
    private val collapsed: JSONObject by lazy {
        try {
            read()
        } catch (error: Throwable) {
            // Reading failed: keep state in memory only and stop writing it back
            writable = false
            failed(error)
            JSONObject()
        }
    }

    /**
     * Only a stored boolean true counts, so absent keys read as expanded.
     */
    fun isCollapsed(nodeId: String): Boolean = collapsed.opt(nodeId) == true

    fun toggle(nodeId: String) {
        if (nodeId.isBlank()) return
        collapsed.put(nodeId, !isCollapsed(nodeId))
        if (!writable) return
        try {
            write(collapsed)
        } catch (error: Throwable) {
            failed(error)
        }
    }
}
