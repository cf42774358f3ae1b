/*
 * Sends tree collapse queries and toggles to one shared preferences instance, which is stored as a
 * JSON file in the game's common storage and logs access errors.
 */
package calvavo

import com.fs.starfarer.api.Global
import org.json.JSONObject

object SourceTreeState {
    private const val FILE = "calvavo_source_tree.json"
    private val preferences = SourceTreePreferences(
        read = {
            with(Global.getSettings()) {
                // A missing file starts with no collapsed nodes.
                if (fileExistsInCommon(FILE)) readJSONFromCommon(FILE, false) else JSONObject()
            }
        },
        write = { Global.getSettings().writeJSONToCommon(FILE, it, false) },
        failed = { RFDebugLog.error("Could not access MOD tree expansion preferences", it) },
    )

    fun isCollapsed(nodeId: String): Boolean = preferences.isCollapsed(nodeId)

    fun toggle(nodeId: String) = preferences.toggle(nodeId)
}
