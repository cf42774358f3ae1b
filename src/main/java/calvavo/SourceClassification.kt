/*
 * One pass sends specs with no source mod id to the vanilla set and, for the rest, records each
 * mod's display name, its own design types and which mods introduce each type; a second stage
 * builds the sorted vanilla list and a name-sorted mod list whose types are filtered against the
 * vanilla set.
 */
package calvavo

/**
 * Splits specs into vanilla design types and, per source mod, the design types that mod introduces.
 * A design type already used by vanilla items (or blank) is listed under a mod only when that mod is
 * its sole introducer.
 */
object SourceClassification {
    data class Spec(val sourceModId: String?, val sourceModName: String?, val designType: String)
    data class Mod(val id: String, val name: String, val designTypes: List<String>)
    data class Result(val vanillaDesignTypes: List<String>, val mods: List<Mod>)

    fun classify(specs: List<Spec>): Result {
      val vanillaItemDesignTypes = mutableSetOf<String>()
      val modOwn = linkedMapOf<String, MutableSet<String>>()
      val modNames = linkedMapOf<String, String>()
      val introducers = linkedMapOf<String, MutableSet<String>>()

      specs.forEach {
            val dt = it.designType.trim()
            val id = it.sourceModId?.trim().orEmpty()
            if (id.isEmpty()) {
                vanillaItemDesignTypes += dt
                return@forEach
            }
            // A blank name falls back to the id, and a later spec from the same mod overwrites the
            // earlier name.
            modNames[id] = it.sourceModName?.trim().orEmpty().ifEmpty { id }
            modOwn.getOrPut(id) { sortedSetOf() } += dt
            introducers.getOrPut(dt) { linkedSetOf() } += id
        }

      /**
       * Blank design types from mod specs are trimmed to an empty string and also listed as
       * vanilla.
       */
      val vanillaDesignTypes =
            (vanillaItemDesignTypes + specs.filter { it.designType.isBlank() }.map { it.designType.trim() })
              .toSortedSet().toList()

      val mods =
            modNames.keys
              .sortedBy { modNames[it]?.lowercase() ?: it.lowercase() }
              .map { id ->
                    Mod(id, modNames.getValue(id),
                          modOwn[id].orEmpty().filterTo(sortedSetOf()) { dt ->
                                !dt.isBlankOrVanilla(vanillaItemDesignTypes) || introducers[dt]?.size == 1
                            }.toList())
                }
      return Result(vanillaDesignTypes, mods)
    }

    /**
     * Inputs are already trimmed, so isEmpty here also catches blank design types.
     */
    private fun String.isBlankOrVanilla(vanillaItemDesignTypes: Set<String>): Boolean =
          isEmpty() || this in vanillaItemDesignTypes
}
