/*
 * Groups hull-mod specs by the mod that adds them. build lists the sidebar's sources: the vanilla
 * pseudo-source first when any spec has no source mod, then each mod in case-insensitive name
 * order. designOwners gives every design (the trimmed manufacturer) one owner group for the design
 * tree: vanilla when vanilla specs use it, else the one mod that uses it, else the shared group.
 */
package calvavo

import com.fs.starfarer.api.loading.HullModSpecAPI

object HullModSources {
    private const val VANILLA = "__calvavo_vanilla__"

    data class Source(val id: String, val name: String)

    /**
     * Owners are "design:vanilla", "design:shared" or a mod source id; ownerNames holds the display
     * name of each mod source id.
     */
    class DesignOwners(private val owners: Map<String, String>, val ownerNames: Map<String, String>) {
        /**
         * A design no spec uses counts as shared.
         */
        fun ownerFor(design: String): String = owners[design] ?: "design:shared"
    }

    /**
     * A missing or blank source mod id stands for vanilla.
     */
    fun sourceId(spec: HullModSpecAPI): String = spec.sourceMod?.id?.trim().orEmpty().ifEmpty { VANILLA }

    fun build(specs: List<HullModSpecAPI>): List<Source> {
        val mods = modNames(specs).entries
            .sortedWith(compareBy(HullModSourceNameComparator()) { it.value })
            .map { Source(it.key, it.value) }
        return if (specs.any { sourceId(it) == VANILLA }) listOf(Source(VANILLA, I18n.text("source.vanilla"))) + mods else mods
    }

    fun designOwners(specs: List<HullModSpecAPI>): DesignOwners {
        // The source ids that use each non-blank design.
        val users = linkedMapOf<String, MutableSet<String>>()
        specs.forEach { spec ->
            val design = spec.manufacturer?.trim().orEmpty()
            if (design.isNotEmpty()) users.getOrPut(design) { linkedSetOf() } += sourceId(spec)
        }
        val owners = users.mapValues { (_, ids) ->
            when {
                VANILLA in ids -> "design:vanilla"
                ids.size == 1 -> ids.first()
                else -> "design:shared"
            }
        }
        return DesignOwners(owners, modNames(specs))
    }

    /**
     * Mod source id to display name. As in SourceClassification, a blank name falls back to the id
     * and a later spec of the same mod overwrites an earlier name.
     */
    private fun modNames(specs: List<HullModSpecAPI>): Map<String, String> =
        specs.map(::sourceId).zip(specs)
            .filter { (id, _) -> id != VANILLA }
            .associate { (id, spec) -> id to spec.sourceMod?.name?.trim().orEmpty().ifEmpty { id } }
}
