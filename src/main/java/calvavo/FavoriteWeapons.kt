/*
 * Stores favorite weapons per slot key, plus favorite fighter wing ids, in the sector's persistent
 * data, falling back to in-memory sets while no sector exists. entries() loads the stored value
 * once per sector instance, converts any accepted older layout to a schema-3 map, writes that map
 * back and caches its live collections. Because the setters then mutate those cached collections,
 * which are the same objects now held in persistent data, edits need no separate save step.
 * idsForSlot additionally hides ids missing from the current weapon specs without deleting them,
 * and reconcile drops every cache and reloads.
 */
package calvavo

import com.fs.starfarer.api.Global

object FavoriteWeapons {

    private const val PERSISTENT_KEY: String = "calvavo_favorite_weapons_v1"
    /**
     * normalizeMigrate replaces the legacy separator with this one before splitting, so old and
     * new entry strings are split the same way.
     */
    private const val ENTRY_SEPARATOR: String = "\uE000"
    private const val LEGACY_SEPARATOR: String = "\u0000"

    /**
     * Used only while Global.getSector() is null; its contents are never written to persistent
     * data.
     */
    private val sessionFallback: MutableMap<String, MutableSet<String>> = LinkedHashMap()
    private val sessionWingFallback: MutableSet<String> = LinkedHashSet()
    /**
     * Compared by reference in entries(), so a different sector object triggers a fresh load.
     */
    private var cachedSector: Any? = null
    /**
     * Stays null after a failed load, so the getters report nothing and the setters do nothing for
     * that sector until reconcile().
     */
    private var cachedEntries: MutableMap<String, MutableSet<String>>? = null
    private var cachedWingEntries: MutableSet<String>? = null
    /**
     * Kept apart from cachedActiveWeaponIds so a failed lookup (null) is retried on the next call
     * instead of being cached.
     */
    private var activeWeaponIdsLoaded = false
    private var cachedActiveWeaponIds: Set<String>? = null

    fun reconcile() {
        cachedSector = null
        cachedEntries = null
        cachedWingEntries = null
        activeWeaponIdsLoaded = false
        cachedActiveWeaponIds = null
        // Loads eagerly so a new sector's data is normalized and written back right away.
        entries()
        activeWeaponIds()
    }

    fun idsForSlot(slotKey: String): Set<String> {
        val active = activeWeaponIds()
        val entries = entries()
        // If the weapon specs cannot be read, active is null and every stored id is returned
        // unfiltered.
        val raw = entries?.get(slotKey) ?: return emptySet()
        return raw.asSequence()
            .filter { active == null || active.contains(it) }
            .toSet()
    }

    fun isFavorite(slotKey: String, weaponId: String): Boolean {
        val entries = entries() ?: return false
        return entries[slotKey]?.contains(weaponId) == true
    }

    fun setFavorite(slotKey: String, weaponId: String, favorite: Boolean) {
        if (!isValidPart(slotKey) || !isValidPart(weaponId)) return
        val entries = entries() ?: return
        if (favorite) {
            entries.getOrPut(slotKey) { LinkedHashSet() }.add(weaponId)
        } else {
            entries[slotKey]?.remove(weaponId)
            // Drops the slot once its set is empty, so the stored map never keeps empty slot
            // entries.
            if (entries[slotKey]?.isEmpty() == true) entries.remove(slotKey)
        }
    }

    fun wingIds(): Set<String> = wingEntries()?.toSet() ?: emptySet()

    fun isWingFavorite(wingId: String): Boolean = wingEntries()?.contains(wingId) == true

    fun setWingFavorite(wingId: String, favorite: Boolean) {
        if (!isValidPart(wingId)) return
        val entries = wingEntries() ?: return
        if (favorite) entries.add(wingId) else entries.remove(wingId)
    }

    private fun wingEntries(): MutableSet<String>? {
        // Mirrors entries(): with a sector present it loads data first, then returns the wing set,
        // which is null if loading failed.
        if (Global.getSector() == null) return sessionWingFallback
        entries()
        return cachedWingEntries
    }

    private fun entries(): MutableMap<String, MutableSet<String>>? {
        val sector = Global.getSector() ?: return sessionFallback
        // Returns the cache even when it is null, so a failed load is not retried for the same
        // sector.
        if (cachedSector === sector) return cachedEntries
        cachedSector = sector
        cachedEntries = null
        cachedWingEntries = null
        try {
            val persisted = sector.persistentData
            val normalized = normalize(persisted[PERSISTENT_KEY])
            @Suppress("UNCHECKED_CAST")
            val entries = normalized["weaponsBySlot"] as MutableMap<String, MutableSet<String>>
            @Suppress("UNCHECKED_CAST")
            val wings = normalized["wingIds"] as MutableSet<String>
            // Runs only after both casts succeed; any exception before it leaves the stored value
            // untouched.
            persisted[PERSISTENT_KEY] = normalized
            cachedEntries = entries
            cachedWingEntries = wings
        } catch (ex: Exception) {
            Global.getLogger(FavoriteWeapons::class.java)
                .warn("Unable to load favorites; persisted data left unchanged.", ex)
        }
        return cachedEntries
    }

    @Suppress("UNCHECKED_CAST")
    private fun normalize(raw: Any?): Map<String, Any?> {
        val entries = LinkedHashMap<String, MutableSet<String>>()
        val wings = LinkedHashSet<String>()
        // A map without schemaVersion is read as slot to weapons; version 2 has no wings, version
        // 3 requires a wingIds collection; an array, collection or string holds legacy entry
        // strings; any other type or version throws, which entries() catches.
        when (raw) {
            null -> {}
            is Map<*, *> -> {
                val stored = raw as Map<String, Any?>
                if (!stored.containsKey("schemaVersion")) {
                    normalizeMigrateMap(entries, stored)
                } else {
                    val version = stored["schemaVersion"]
                    if (version != 2 && version != 3) {
                        throw IllegalArgumentException("Unsupported favorites schema: $version")
                    }
                    val weaponsBySlot = stored["weaponsBySlot"] as? Map<*, *>
                        ?: throw IllegalArgumentException("Invalid favorites weaponsBySlot")
                    normalizeMigrateMap(entries, weaponsBySlot)
                    if (version == 3) {
                        val wingIds = stored["wingIds"] as? Collection<*>
                            ?: throw IllegalArgumentException("Invalid favorites wingIds")
                        wingIds.filterIsInstance<String>().forEach { if (isValidPart(it)) wings.add(it) }
                    }
                }
            }
            is Array<*> -> raw.filterIsInstance<String>().forEach { normalizeMigrate(entries, it) }
            is Collection<*> -> raw.filterIsInstance<String>()
                .forEach { normalizeMigrate(entries, it) }
            is String -> normalizeMigrate(entries, raw)
            else -> error("Unsupported favorites data type: ${raw.javaClass.name}")
        }
        // Always emits schema 3 with both keys, even for null input, so the casts in entries()
        // hold.
        return linkedMapOf("schemaVersion" to 3, "weaponsBySlot" to entries, "wingIds" to wings)
    }

    private fun activeWeaponIds(): Set<String>? {
        if (activeWeaponIdsLoaded) return cachedActiveWeaponIds
        val ids = try {
            // Blank or null weapon ids are skipped.
            Global.getSettings().allWeaponSpecs
                .mapNotNull { it.weaponId?.takeIf(String::isNotBlank) }
                .toSet()
        } catch (e: Throwable) { null }
        if (ids != null) {
            cachedActiveWeaponIds = ids
            activeWeaponIdsLoaded = true
        }
        return ids
    }

    // Allows only non-blank text made of characters permitted in XML 1.0.
    private fun isValidPart(value: String): Boolean = value.isNotBlank() && value.codePoints().allMatch {
        it == 0x09 || it == 0x0A || it == 0x0D ||
            it in 0x20..0xD7FF || it in 0xE000..0xFFFD || it in 0x10000..0x10FFFF
    }

    private fun normalizeAdd(entries: MutableMap<String, MutableSet<String>>, slot: String, id: String) {
        if (!isValidPart(slot) || !isValidPart(id)) return
        // Sets collapse duplicate ids, so repeated legacy entries add nothing.
        entries.getOrPut(slot) { LinkedHashSet() }.add(id)
    }

    // Legacy entries are "slot<separator>weaponId" strings with exactly one separator.
    private fun normalizeMigrate(entries: MutableMap<String, MutableSet<String>>, entry: String) {
        // For example, "slotA", separator, "w1" yields slot slotA with weapon w1; a separator at
        // index 0 or a second separator drops the entry, and an empty id is rejected by
        // normalizeAdd.
        val migrated = entry.replace(LEGACY_SEPARATOR, ENTRY_SEPARATOR)
        val first = migrated.indexOf(ENTRY_SEPARATOR)
        if (first <= 0 || migrated.indexOf(ENTRY_SEPARATOR, first + 1) >= 0) return
        normalizeAdd(entries, migrated.substring(0, first), migrated.substring(first + 1))
    }

    private fun normalizeMigrateMap(entries: MutableMap<String, MutableSet<String>>, map: Map<*, *>) {
        for ((slotRaw, weaponsRaw) in map) {
            // Non-string slot keys are skipped.
            val slot = slotRaw as? String ?: continue
            val weapons: Collection<*> = when (weaponsRaw) {
                is Collection<*> -> weaponsRaw
                is Array<*> -> weaponsRaw.toList()
                is Map<*, *> -> weaponsRaw.filterValues { it == true }.keys
                is String -> listOf(weaponsRaw)
                else -> emptyList<Any?>()
            }
            weapons.filterIsInstance<String>().forEach { normalizeAdd(entries, slot, it) }
        }
    }
}
