/*
 * Checks hull-mod preference files, mark normalisation, grouping of specs by source mod and
 * design, SelectionEngine's hull-mod filters, and saving collapsed tree nodes. Fakes stand in for
 * the game's mod and hull-mod specs. setUp installs fake settings and reloads RefitSettings and
 * English texts before each test; afterwards the configured language is reloaded.
 */
package calvavo

import com.fs.starfarer.api.ModSpecAPI
import com.fs.starfarer.api.loading.HullModSpecAPI
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class HullModRulesTest {
    /**
     * The source id the tests expect for specs whose source mod is null.
     */
    private val vanilla = "__calvavo_vanilla__"
    private val alpha = fake<ModSpecAPI>("id" to "alpha", "name" to "alpha Arms")
    private val beta = fake<ModSpecAPI>("id" to "beta", "name" to "Beta Works")
    /**
     * A mod with a blank id. The shields spec from it is shown under the vanilla source and its
     * design is owned by vanilla.
     */
    private val blank = fake<ModSpecAPI>("id" to " ", "name" to "Blank")

    /**
     * The design is supplied as "manufacturer" and the hull-mod types as "uiTags".
     */
    private fun mod(id: String, source: ModSpecAPI?, design: String?, vararg types: String) = fake<HullModSpecAPI>(
        "id" to id, "displayName" to id, "sourceMod" to source, "manufacturer" to design,
        "tags" to emptySet<String>(), "uiTags" to types.toSet()
    )

    private val armor = mod("armor", null, "Low Tech", "Defense")
    /**
     * The padded " Midline " still matches the design filter and ownerFor on "Midline", so designs
     * are compared trimmed.
     */
    private val shields = mod("shields", blank, " Midline ", "Shields")
    private val coils = mod("coils", beta, "Low Tech", "Engines")
    private val plating = mod("plating", beta, "Beta Design", "Defense")
    private val drive = mod("drive", alpha, "Shared", "Engines")
    private val relay = mod("relay", beta, "Shared")
    private val all = listOf(armor, shields, coils, plating, drive, relay)

    @BeforeEach
    fun setUp() {
        installSettings()
        RefitSettings.reload()
        I18n.reload("English")
    }

    @AfterEach
    fun restoreLanguage() = I18n.reload(RefitSettings.language)

    @Test
    fun `preference files decode by schema version`() {
        // previous is the snapshot held before decoding. A known schema replaces it, while schema
        // 3 keeps it and clears writable.
        val previous = HullModMarksSnapshot(setOf("old"), setOf("fav"), true)
        // In schema 2 the blacklist is trimmed and blanks are dropped. "b" is in both lists and
        // stays only in the blacklist.
        val current = JSONObject("""{"schemaVersion":2,"hullmods":{"blacklist":[" b","a",""],"favorites":["b","c"]}}""")
        assertEquals(HullModMarksSnapshot(setOf("a", "b"), setOf("c"), true), HullModPreferenceFormat.decode(current, previous))
        val legacy = HullModMarksSnapshot(setOf("x"), emptySet(), true)
        // Without schemaVersion, a "hullModBlacklist" array is read as the legacy format. Its
        // blank entry is dropped, and previous favourites are not carried over.
        assertEquals(legacy, HullModPreferenceFormat.decode(JSONObject("""{"hullModBlacklist":["x"," "]}"""), previous))
        assertEquals(previous.copy(writable = false), HullModPreferenceFormat.decode(JSONObject("""{"schemaVersion":3}"""), previous))
        // Malformed: non-string entries are skipped, a non-object "hullmods" reads as no marks.
        assertEquals(HullModMarksSnapshot(setOf("y"), emptySet(), true),
            HullModPreferenceFormat.decode(JSONObject("""{"schemaVersion":2,"hullmods":{"blacklist":[1,"y",null],"favorites":7}}""")))
        assertEquals(HullModMarksSnapshot(emptySet(), emptySet(), true),
            HullModPreferenceFormat.decode(JSONObject("""{"schemaVersion":2,"hullmods":"oops"}""")))
        // "a" is passed in both lists and comes back only in the blacklist after a round trip.
        val encoded = HullModPreferenceFormat.encode(listOf("b", "a"), listOf("a", "c"))
        assertEquals(2, encoded.getInt("schemaVersion"))
        assertEquals(HullModMarksSnapshot(setOf("a", "b"), setOf("c"), true), HullModPreferenceFormat.decode(encoded))
    }

    @Test
    fun `normalizeMarks trims, drops blanks and duplicates, and lets blacklist win`() {
        // " a" and "a " both trim to "a" and merge, and "b" from both lists stays in the
        // blacklist. " c" merges with "c", and "" and "  " are dropped.
        val (blacklist, favorites) = HullModPreferences.normalizeMarks(listOf(" a", "", "a ", "b"), listOf("b", "c", " c", "  "))
        assertEquals(listOf("a", "b"), blacklist.toList())
        assertEquals(listOf("c"), favorites.toList())
    }

    @Test
    fun `sources and design owners group the specs`() {
        // Vanilla comes first. The blank-id mod gets no entry of its own, because its spec counts
        // as vanilla.
        assertEquals(listOf(vanilla to "Vanilla", "alpha" to "alpha Arms", "beta" to "Beta Works"),
            HullModSources.build(all).map { it.id to it.name })
        // With only a beta spec there is no vanilla entry.
        assertEquals(listOf("beta"), HullModSources.build(listOf(coils)).map { it.id })
        // In these cases a design used by a vanilla spec belongs to vanilla even if a mod also
        // uses it. A design used by one mod alone belongs to that mod. A design used by several
        // mods, or by none, goes to design:shared.
        val owners = HullModSources.designOwners(all)
        assertEquals("design:vanilla", owners.ownerFor("Low Tech"))
        assertEquals("design:vanilla", owners.ownerFor("Midline"))
        assertEquals("beta", owners.ownerFor("Beta Design"))
        assertEquals("design:shared", owners.ownerFor("Shared"))
        assertEquals("design:shared", owners.ownerFor("Unused"))
        // ownerNames lists alpha even though alpha owns no design here.
        assertEquals(mapOf("alpha" to "alpha Arms", "beta" to "Beta Works"), owners.ownerNames)
    }

    @Test
    fun `selected sources, designs and types narrow the hull-mod list`() {
        // Builds a fresh HullModState for each call and keeps the accepted ids in list order.
        fun shown(setup: HullModState.() -> Unit) =
            all.filter { SelectionEngine.accepts(it, HullModState().apply(setup)) }.map { it.id }
        assertEquals(all.map { it.id }, shown {})
        assertEquals(listOf("armor", "shields"), shown { selectedHullModSourceIds = setOf(vanilla) })
        assertEquals(listOf("armor", "coils"), shown { selectedHullModDesigns = setOf("Low Tech") })
        assertEquals(listOf("shields"), shown { selectedHullModDesigns = setOf("Midline") })
        // Source and design narrow together: beta alone would add plating and relay, and Low Tech
        // alone would add armor.
        assertEquals(listOf("coils"), shown { selectedHullModSourceIds = setOf("beta"); selectedHullModDesigns = setOf("Low Tech") })
        // relay has no types, so no type filter selects it.
        assertEquals(listOf("coils", "drive"), shown { selectedHullModTypes = setOf("Engines") })
        assertEquals(listOf("plating"), shown { selectedHullModTypes = setOf("Defense"); selectedHullModSourceIds = setOf("beta") })
    }

    @Test
    fun `tree collapse state is written back on each toggle, and not after a failed read`() {
        val saved = mutableListOf<String>()
        // The three lambdas read, write and report a failure. Toggling the stored key writes the
        // whole map with its value flipped. The blank key " " writes nothing, which leaves saved
        // with one entry.
        val tree = SourceTreePreferences({ JSONObject("{\"hullmods:design:design:vanilla\":true}") }, { saved += it.toString() }, { })
        assertEquals(true, tree.isCollapsed("hullmods:design:design:vanilla"))
        tree.toggle("hullmods:design:design:vanilla")
        tree.toggle(" ")
        assertEquals(listOf("{\"hullmods:design:design:vanilla\":false}"), saved)
        // When the read throws, the toggle still takes effect in memory, and the failure callback
        // is the last to run.
        val broken = SourceTreePreferences({ error("unreadable") }, { saved += it.toString() }, { saved += "failed" })
        broken.toggle("weapons:modSources")
        assertEquals(true, broken.isCollapsed("weapons:modSources"))
        assertEquals("failed", saved.last())
    }
}
