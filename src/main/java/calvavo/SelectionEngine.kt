/*
 * Filters weapon, hull mod and fighter wing specs against a picker state and orders the ones that
 * pass. Each `accepts` overload combines toggle filters, an optional source and design filter, and
 * the state's search query. Weapons and wings share `sourceAllowed` and `designType`.
 * `orderWeapons` and `orderWings` always filter through `accepts` before ordering, so ordering
 * never sees rejected specs.
 */
package calvavo

import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.HullModSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.loading.WithSourceMod
import calvavo.search.SearchDocuments

object SelectionEngine {
    fun <T> favoriteFirst(
        items: List<T>,
        favoriteIds: Set<String>,
        idOf: (T) -> String
    ): List<T> {
        // With no favorites the input list itself is returned, not a copy. Otherwise this is a
        // stable partition: items [a, b, c] with favorites {c} give [c, a, b].
        if (favoriteIds.isEmpty()) return items
        val favorites = ArrayList<T>(items.size)
        val others = ArrayList<T>(items.size)
        for (item in items) {
            if (favoriteIds.contains(idOf(item))) favorites.add(item) else others.add(item)
        }
        return favorites + others
    }

    /**
     * A weapon's design type is its trimmed manufacturer, and a wing's comes from its variant's
     * hull spec. Null values and other spec kinds give an empty string.
     */
    fun designType(spec: WithSourceMod): String = when (spec) {
        is WeaponSpecAPI -> spec.manufacturer?.trim().orEmpty()
        is FighterWingSpecAPI -> spec.variant?.hullSpec?.manufacturer?.trim().orEmpty()
        else -> ""
    }

    private fun sourceAllowed(
        spec: WithSourceMod,
        state: PickerState
    ): Boolean {
        // With no source selected, every spec passes regardless of design type.
        val selectedSource = state.selectedSourceModId ?: return true
        val specSource = spec.sourceMod?.id
        val selectedDesign = state.selectedDesignType
        // The vanilla pseudo-source matches specs without a source mod, or by design type when one is selected
        return if (selectedSource == "__calvavo_vanilla__") {
            // `&&` binds tighter than `||`. With no design selected, only specs without a source
            // mod match. With a design selected, any spec of that design matches, whatever its
            // source mod.
            selectedDesign == null && specSource == null ||
                selectedDesign != null && designType(spec) == selectedDesign
        } else {
            specSource == selectedSource &&
                (selectedDesign == null || designType(spec) == selectedDesign)
        }
    }

    fun accepts(spec: WeaponSpecAPI, state: WeaponState): Boolean {
        // Null AI hints count as non-PD.
        val isPd = spec.aiHints?.any {
            it == WeaponAPI.AIHints.PD || it == WeaponAPI.AIHints.PD_ALSO
        } ?: false
        // Beams must have the beam toggle enabled and other weapons the projectile toggle. A null
        // `weaponKind` accepts every type.
        val typeMatch =
            (if (spec.isBeam) state.beamWeapons else state.projectileWeapons).isEnabled &&
                (state.weaponKind == null || spec.type == state.weaponKind)
        val threatMatch =
            (if (isPd) state.pdWeapons else state.nonpdWeapons).isEnabled
        val ammoMatch =
            (if (spec.usesAmmo()) state.ammoWeapons else state.nonAmmoWeapons).isEnabled
        // While similar mode is on, the reference weapon itself is hidden.
        val similarMatch = !state.similarWeapons.isEnabled ||
            spec.weaponId != state.similarityReference?.weaponId

        return typeMatch && threatMatch && ammoMatch && sourceAllowed(spec, state) &&
            state.acceptsDamage(spec.damageType) && state.acceptsRange(spec.maxRange) &&
            similarMatch &&
            state.searchQuery().matches(
                SearchDocuments.weapon(spec),
                state.favoriteWeaponIds.contains(spec.weaponId)
            )
    }

    fun accepts(spec: HullModSpecAPI, state: HullModState): Boolean {
        // NORMAL hides blacklisted mods, FAVORITES shows only favorites that are not blacklisted,
        // and BLACKLIST shows only blacklisted mods.
        val pass = when (state.listMode) {
            HullModListMode.NORMAL -> !state.blacklistedIds.contains(spec.id)
            HullModListMode.FAVORITES ->
                state.favoriteIds.contains(spec.id) && !state.blacklistedIds.contains(spec.id)
            HullModListMode.BLACKLIST -> state.blacklistedIds.contains(spec.id)
        }
        if (!pass) return false

        if (state.selectedHullModSourceIds.isNotEmpty() &&
            HullModSources.sourceId(spec) !in state.selectedHullModSourceIds
        ) return false

        // Null `uiTags` yield `null != false`, so while a type filter is active, a mod with no
        // tags is rejected. Otherwise a mod needs at least one selected tag.
        if (state.selectedHullModTypes.isNotEmpty() &&
            spec.uiTags?.none { it in state.selectedHullModTypes } != false
        ) return false

        if (state.selectedHullModDesigns.isNotEmpty() &&
            spec.manufacturer?.trim().orEmpty() !in state.selectedHullModDesigns
        ) return false

        // Hull mods are always passed to the search as non-favorites.
        return state.searchQuery().matches(SearchDocuments.hullmod(spec), false)
    }

    fun accepts(spec: FighterWingSpecAPI, state: WingState): Boolean {
        // A missing variant or hull spec counts as zero crew, so the wing is treated as unmanned.
        val crew = (spec.variant?.hullSpec?.minCrew ?: 0).let { (it as? Number)?.toInt() ?: 0 }
        val hasCrew = crew > 0
        val weaponSlots = spec.variant?.fittedWeaponSlots ?: emptyList()
        // Wings with no fitted weapons pass the damage filter. Other wings need at least one
        // fitted weapon whose damage type is accepted.
        val fitsDamageFilter = weaponSlots.isEmpty() || weaponSlots.any { slotId ->
            spec.variant?.getWeaponSpec(slotId)?.damageType?.let(state::acceptsDamage) == true
        }
        return sourceAllowed(spec, state) && state.acceptsRole(spec.role) &&
            state.acceptsManned(hasCrew) &&
            fitsDamageFilter && state.acceptsRange(spec.range) &&
            state.searchQuery().matches(SearchDocuments.wing(spec), state.favoriteWingIds.contains(spec.id))
    }

    fun orderWeapons(specs: List<WeaponSpecAPI>, state: WeaponState): List<WeaponSpecAPI> {
        val accepted = specs.filter { accepts(it, state) }
        // The similarity reference only counts while the similar toggle is enabled.
        val reference = state.similarityReference
            .takeIf { state.similarWeapons.isEnabled }
        val favoritesFirst = state.favoriteWeaponsFirst.isEnabled &&
            state.favoriteWeaponIds.isNotEmpty()
        // When no ordering criterion is active, the filtered list keeps its input order.
        if (reference == null && !favoritesFirst && !state.sameSizeFirst &&
            state.sortMode == WeaponSortMode.NONE
        ) return accepted
        // Booleans sort descending, so matches come first. Keys in priority order are: similar to
        // the reference, favorite, same size (slot size when `sameSizeFirst` is set, otherwise
        // reference size), sort value, then similarity score.
        return accepted.sortedWith(
            compareByDescending<WeaponSpecAPI> { spec ->
                reference?.let { AdvancedWeaponRules.weaponIsSimilar(spec, it) } == true
            }.thenByDescending { spec ->
                favoritesFirst && state.favoriteWeaponIds.contains(spec.weaponId)
            }.thenByDescending { spec ->
                if (state.sameSizeFirst) spec.size == state.slotSize
                else reference?.let { spec.size == it.size } == true
            }.thenByDescending { spec ->
                AdvancedWeaponRules.weaponSortValue(spec, state.sortMode)
            }.thenByDescending { spec ->
                reference?.let { AdvancedWeaponRules.weaponSimilarityScore(spec, it) } ?: 0f
            }
        )
    }

    /**
     * Wings have only a favorite ordering; the rest keep their input order.
     */
    fun orderWings(specs: List<FighterWingSpecAPI>, state: WingState): List<FighterWingSpecAPI> =
        favoriteFirst(specs.filter { accepts(it, state) }, state.favoriteWingIds) { it.id }
}
