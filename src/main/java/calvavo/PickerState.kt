/*
 * The state the weapon, wing and hull-mod pickers share: the search text and focus, availability,
 * damage-type and range filters, the selected mod source and design, and the sources and design
 * types seen in the last list. weaponRanges picks which range settings bound the range filter.
 * reset returns the shared filters to their defaults; the subclasses add their own.
 */
package calvavo

import com.fs.starfarer.api.combat.DamageType
import calvavo.search.SearchEditor
import calvavo.search.SearchQuery

open class PickerState(private val weaponRanges: Boolean) {
    var currentSearch = ""
    var searchFocused = false
    val searchEditor = SearchEditor()
    var availability = Availability.ALL
    val kineticDamage = Flag()
    val heDamage = Flag()
    val energyDamage = Flag()
    val fragDamage = Flag()
    var lowerRange = 0f
    var upperRange = Float.MAX_VALUE
    /** Choosing a source drops the design chosen before; SourceChoices.select sets its design after. */
    var selectedSourceModId: String? = null
        set(value) { field = value; selectedDesignType = null }
    var selectedDesignType: String? = null
    val knownModSources = LinkedHashMap<String, String>()
    val knownModDesignTypes = LinkedHashMap<String, List<String>>()
    val knownVanillaDesignTypes = LinkedHashSet<String>()

    /** The parsed query is kept until the search text changes. */
    private var parsed: Pair<String, SearchQuery>? = null

    internal fun searchQuery(): SearchQuery =
        parsed?.takeIf { it.first == currentSearch }?.second
            ?: SearchQuery.parse(currentSearch).also { parsed = currentSearch to it }

    open fun tagSuggestions(term: String): List<String> = calvavo.search.SearchTags.suggestions(term)

    /** Damage types without a filter button always pass. */
    fun acceptsDamage(type: DamageType): Boolean = when (type) {
        DamageType.KINETIC -> kineticDamage.isEnabled
        DamageType.HIGH_EXPLOSIVE -> heDamage.isEnabled
        DamageType.ENERGY -> energyDamage.isEnabled
        DamageType.FRAGMENTATION -> fragDamage.isEnabled
        else -> true
    }

    /**
     * The bounds count as the range control shows them: the lower one inside the settings' range
     * and the upper one not below it. An upper bound at the settings' maximum means no upper limit.
     */
    fun acceptsRange(range: Float): Boolean {
        val minimum = (if (weaponRanges) RefitSettings.weaponMinRange else RefitSettings.fighterMinRange).toFloat()
        val maximum = (if (weaponRanges) RefitSettings.weaponMaxRange else RefitSettings.fighterMaxRange).toFloat().coerceAtLeast(minimum + 1)
        val lower = lowerRange.coerceIn(minimum, maximum)
        return range >= lower && (upperRange >= maximum || range <= upperRange.coerceAtLeast(lower))
    }

    open fun reset() {
        currentSearch = ""
        searchFocused = false
        availability = Availability.ALL
        listOf(kineticDamage, heDamage, energyDamage, fragDamage).forEach { it.isEnabled = true }
        lowerRange = 0f
        upperRange = Float.MAX_VALUE
        selectedSourceModId = null
        selectedDesignType = null
    }
}
