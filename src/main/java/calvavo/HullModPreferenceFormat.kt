/*
 * Converts hull-mod blacklist and favorite marks between sets and a versioned JSON object. Both
 * encode and decode pass the two lists through HullModPreferences.normalizeMarks, and decode picks
 * its reading path from schemaVersion. The returned snapshot's third flag is false only when the
 * version is out of range.
 */
package calvavo

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serialization contract for the persisted hull-mod preference marks.
 *
 * Schema v2 stores blacklist and favorite identifiers independently. Older files contained only
 * an array of blacklisted identifiers; those files are migrated in memory. Unknown or future
 * schemas are not interpreted by this v2 reader; the previous marks are kept instead.
 */
object HullModPreferenceFormat {
    const val VERSION = 2

    fun decode(
        saved: JSONObject,
        previous: HullModMarksSnapshot = HullModMarksSnapshot(emptySet(), emptySet(), true)
    ): HullModMarksSnapshot {
        // A missing schemaVersion reads as 0, so it takes the legacy path below.
        val version = saved.optInt("schemaVersion", 0)
        // For example, version 3 or -1 returns the caller's marks unchanged except for the flag.
        if (version !in 0..VERSION) return previous.copy(writable = false)
        if (version <= 1) {
            return HullModMarksSnapshot(
                read(saved.optJSONArray("hullModBlacklist")),
                emptySet(),
                true
            )
        }

        val hullmods = saved.optJSONObject("hullmods")
        val marks = HullModPreferences.normalizeMarks(
            read(hullmods?.optJSONArray("blacklist")),
            read(hullmods?.optJSONArray("favorites"))
        )
        return HullModMarksSnapshot(marks.first, marks.second, true)
    }

    fun encode(
        blacklist: Iterable<String>,
        favorites: Iterable<String>
    ): JSONObject {
        val marks = HullModPreferences.normalizeMarks(blacklist, favorites)
        return JSONObject()
            .put("schemaVersion", VERSION)
            .put(
                "hullmods", JSONObject()
                    .put("blacklist", JSONArray(marks.first.toList()))
                    .put("favorites", JSONArray(marks.second.toList()))
            )
    }

    private fun read(values: JSONArray?): Set<String> {
        if (values == null) return emptySet()
        return HullModPreferences.normalize(
            (0 until values.length()).mapNotNull { index ->
                runCatching { values.getString(index) }.getOrNull()
            }
        )
    }
}
