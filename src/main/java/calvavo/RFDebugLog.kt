/*
 * The mod's log: plain messages and errors, and structured events written as one JSON object per
 * line under a category and name. Callers decide whether an event is worth writing, most of them
 * only while RefitSettings.dumpUiDiagnostics is on.
 */
package calvavo

import com.fs.starfarer.api.Global
import org.apache.log4j.Logger
import org.json.JSONObject

object RFDebugLog {
    private var log: Logger = Logger.getLogger(RFDebugLog::class.java)

    fun initialize() {
        log = Global.getLogger(RFDebugLog::class.java)
    }

    fun info(message: String) = log.info(message)

    fun error(message: String, error: Throwable? = null) = log.error(message, error)

    fun event(category: String, name: String, fields: Map<String, Any?> = emptyMap()) =
        log.info("$category/$name ${JSONObject(fields)}")
}
