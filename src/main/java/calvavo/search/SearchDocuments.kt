/*
 * Builds and caches one SearchDocument per weapon, fighter wing and hull mod spec, holding its
 * name, maker, mod name, mod id and a tag set. Wing documents reuse weapon documents for each
 * fitted weapon, so building a wing can also fill the weapon cache. clear() empties all three
 * caches.
 */
package calvavo.search

import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.HullModSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI

import java.util.WeakHashMap

internal object SearchDocuments {
    /**
     * Weak keys let an entry go once its spec is no longer strongly held elsewhere.
     */
    private val weapons = WeakHashMap<WeaponSpecAPI, SearchDocument>()
    private val wings = WeakHashMap<FighterWingSpecAPI, SearchDocument>()
    private val hullmods = WeakHashMap<HullModSpecAPI, SearchDocument>()

    fun clear() {
        weapons.clear()
        wings.clear()
        hullmods.clear()
    }

    fun weapon(spec: WeaponSpecAPI) = weapons.getOrPut(spec) {
        // Tags are lower-cased enum names, so an energy weapon dealing high explosive damage gets
        // "energy" and "high_explosive".
        val tags = mutableSetOf(spec.type.name.lowercase(), spec.damageType.name.lowercase())
        tags.add(if (spec.isBeam) "beam" else "projectile")
        // Null aiHints counts as non_pd.
        tags.add(if (spec.aiHints?.any { it == WeaponAPI.AIHints.PD || it == WeaponAPI.AIHints.PD_ALSO } == true) "point_defense" else "non_pd")
        tags.add(if (spec.usesAmmo()) "limited_ammo" else "unlimited_ammo")
        // Specs without a source mod fall back to a fixed display name and the id "vanilla".
        SearchDocument(spec.weaponName.orEmpty(), spec.manufacturer.orEmpty(), spec.sourceMod?.name ?: "Vanilla \u539f\u7248", spec.sourceMod?.id ?: "vanilla", tags)
    }

    fun wing(spec: FighterWingSpecAPI) = wings.getOrPut(spec) {
        // A null variant gives an empty tag set and an empty maker.
        val variant = spec.variant
        // A wing's tags are the combined tags of the weapons fitted to its variant
        val tags = variant?.fittedWeaponSlots
            .orEmpty()
            .flatMap { slot -> variant?.getWeaponSpec(slot)?.let(::weapon)?.tags.orEmpty() }
            .toSet()
        SearchDocument(spec.wingName.orEmpty(), variant?.hullSpec?.manufacturer.orEmpty(), spec.sourceMod?.name ?: "Vanilla \u539f\u7248", spec.sourceMod?.id ?: "vanilla", tags)
    }

    /**
     * Hull mod tags are taken as they stand, without the lower-casing applied to weapon tags.
     */
    fun hullmod(spec: HullModSpecAPI) = hullmods.getOrPut(spec) {
        SearchDocument(spec.displayName.orEmpty(), spec.manufacturer.orEmpty(), spec.sourceMod?.name ?: "Vanilla \u539f\u7248", spec.sourceMod?.id ?: "vanilla", spec.tags.orEmpty())
    }
}
