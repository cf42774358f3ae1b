/*
 * Sorts a weapon tag string into a DetailAnnotation group. The tag is lowercased and looked up
 * among functional tags that carry a message key; failing that, it is tested against a name set, a
 * prefix pattern and the _bp suffix. Functional tags and unrecognized tags both land in TAG, and
 * only a passed classification test leads to INTERNAL_CLASSIFICATION.
 */
package calvavo

object WeaponTagDescriptions {
    /**
     * Keys are lowercase because describe lowercases before the lookup; each value is a message
     * key passed on as the annotation's second argument.
     */
    private val functional = mapOf(
        "no_autofit" to "details.tag.noAutofit",
        "no_drop" to "details.tag.noDrop",
        "no_drop_salvage" to "details.tag.noDropSalvage",
        "no_sell" to "details.tag.noSell",
        "no_buy" to "details.tag.noBuy",
        "no_dealer" to "details.tag.noDealer",
        "dealer" to "details.tag.dealer",
        "restricted" to "details.tag.restricted",
        "no_bp_drop" to "details.tag.noBpDrop",
        "codex_unlockable" to "details.tag.codexUnlockable",
        "codex_require_related" to "details.tag.codexRequireRelated",
        "show_in_codex" to "details.tag.showInCodex",
        "hide_in_codex" to "details.tag.hideInCodex",
        "no_standard_data" to "details.tag.noStandardData",
        "fixed_range" to "details.tag.fixedRange",
        "fires_one_burst" to "details.tag.firesOneBurst",
        "damage_soft_flux" to "details.tag.damageSoftFlux",
        "damage_special" to "details.tag.damageSpecial",
    )

    private val namedClassification = setOf(
        "base_bp", "rare_bp", "lowtech_bp", "midline_bp", "hightech_bp", "missile_bp",
        "remnant", "omega", "ind", "merc", "pirate", "pirates", "threat", "monster",
        "dweller", "fragment", "fragment_glow", "lidar", "nova",
    )

    /**
     * Needs one of the listed words followed by an underscore or digit, so kinetic_3 and pd2
     * match, but a bare kinetic or kineticx does not.
     */
    private val scoredClassification = Regex(
        "^(kinetic|he|energy|pd|beam|missile|rocket|strike|utility|reload|substrate|swarm)[_0-9].*$",
    )

    internal fun describe(raw: String): DetailAnnotation {
        val tag = raw.lowercase()
        val functionalKey = functional[tag]
        // A functional match wins even when the tag would also look like a classification, so
        // functionalKey is null for every classified tag.
        val classification = functionalKey == null && (
            tag in namedClassification ||
                scoredClassification.matches(tag) ||
                tag.endsWith("_bp")
        )
        // Stores raw with its casing as given, not the lowercased tag; for example Kinetic_3
        // yields (Kinetic_3, null, INTERNAL_CLASSIFICATION).
        return DetailAnnotation(
            raw,
            functionalKey,
            when {
                functionalKey != null -> DetailAnnotationGroup.TAG
                classification -> DetailAnnotationGroup.INTERNAL_CLASSIFICATION
                else -> DetailAnnotationGroup.TAG
            },
        )
    }
}
