/*
 * Holds the hull-mod blacklist and favourite marks. They are read on first use and on reload from
 * a JSON file in the game's common storage, in the versioned form HullModPreferenceFormat defines,
 * and every toggle writes both lists back. An id carries at most one mark, so setting one mark
 * clears the other. After a failed read or a file of an unknown schema version, marks change in
 * memory only and the file is left as it is.
 */
package calvavo

import com.fs.starfarer.api.Global

object HullModPreferences {
    private const val FILE = "calvavo_hullmods.json"
    private val empty = HullModMarksSnapshot(emptySet(), emptySet(), true)
    private var loaded: HullModMarksSnapshot? = null
    private val marks: HullModMarksSnapshot
        get() = loaded ?: read().also { loaded = it }

    val blacklistIds: Set<String> get() = marks.blacklist
    val favoriteIds: Set<String> get() = marks.favorites

    fun reload() {
        loaded = read()
    }

    /**
     * Returns whether the marks changed, which is false only for a blank id.
     */
    fun toggleBlacklist(id: String): Boolean = toggle(id, HullModMark.BLACKLIST)

    fun toggleFavorite(id: String): Boolean = toggle(id, HullModMark.FAVORITE)

    /**
     * Trims ids, drops blank ones and sorts the rest, so the same marks always give the same file.
     */
    fun normalize(ids: Iterable<String>): Set<String> =
        ids.mapNotNullTo(sortedSetOf()) { it.trim().ifEmpty { null } }

    /**
     * An id found in both lists keeps only its blacklist mark, the one the marks overlay draws.
     */
    fun normalizeMarks(blacklist: Iterable<String>, favorites: Iterable<String>): Pair<Set<String>, Set<String>> {
        val blacklisted = normalize(blacklist)
        return blacklisted to normalize(favorites).filterTo(sortedSetOf()) { it !in blacklisted }
    }

    private fun toggle(id: String, mark: HullModMark): Boolean {
        val key = id.trim()
        if (key.isEmpty()) return false
        val current = marks
        val adding = key !in if (mark == HullModMark.BLACKLIST) current.blacklist else current.favorites
        // Removing the key from the other list keeps the two marks exclusive.
        val blacklist = if (adding && mark == HullModMark.BLACKLIST) current.blacklist + key else current.blacklist - key
        val favorites = if (adding && mark == HullModMark.FAVORITE) current.favorites + key else current.favorites - key
        loaded = HullModMarksSnapshot(blacklist, favorites, current.writable)
        if (current.writable) {
            try {
                Global.getSettings().writeJSONToCommon(FILE, HullModPreferenceFormat.encode(blacklist, favorites), false)
            } catch (error: Throwable) {
                RFDebugLog.error("Could not write hull-mod preferences", error)
            }
        }
        return true
    }

    /**
     * A missing file reads as no marks. A failing read keeps the marks held so far and stops
     * writing until a later read succeeds.
     */
    private fun read(): HullModMarksSnapshot = try {
        with(Global.getSettings()) {
            if (fileExistsInCommon(FILE)) HullModPreferenceFormat.decode(readJSONFromCommon(FILE, false), loaded ?: empty) else empty
        }
    } catch (error: Throwable) {
        RFDebugLog.error("Could not read hull-mod preferences", error)
        (loaded ?: empty).copy(writable = false)
    }
}
