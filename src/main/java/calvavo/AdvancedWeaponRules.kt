/*
 * Scores and classifies weapon specs so a replacement can be sorted, ranked and accepted or
 * rejected. weaponSortValue gives a numeric sort key per mode. weaponSimilarityScore adds weighted
 * bonuses and penalties built from weaponRoleKeys, AI hints, stats and the closeness ratios.
 * weaponIsSimilar first rejects hard mismatches, then requires that score to reach
 * SIMILARITY_THRESHOLD. weaponExtraMechanisms separately collects flag strings. The object holds
 * no mutable state, so calls can come in any order.
 */
package calvavo

import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.combat.WeaponAPI.AIHints
import com.fs.starfarer.api.loading.BeamWeaponSpecAPI
import com.fs.starfarer.api.loading.MissileSpecAPI
import com.fs.starfarer.api.loading.ProjectileSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI

/**
 * Mechanism and similarity rules for weapon replacement, independent of any UI context.
 */
internal object AdvancedWeaponRules {

    /**
     * Minimum score for weaponIsSimilar; for example one shared role (300), same size (180), same
     * beam flag (160) and same damage type (130) already give 770 before any closeness terms.
     */
    private const val SIMILARITY_THRESHOLD = 750f

    /**
     * Any thrown exception or non-finite result yields 0, and NONE gives every weapon 0, so the
     * sort key is always a finite number.
     */
    fun weaponSortValue(spec: WeaponSpecAPI, mode: WeaponSortMode): Float {
        return runCatching {
            val stats = spec.derivedStats
            val value = when (mode) {
                WeaponSortMode.NONE -> 0f
                WeaponSortMode.DPS -> stats.dps
                WeaponSortMode.DPH -> stats.damagePerShot
                WeaponSortMode.DPS_PER_OP,
                WeaponSortMode.DPH_PER_OP -> {
                    // Zero or negative cost returns 0 instead of dividing; for example 200 DPS at
                    // 10 OP gives 20.
                    val ordnance = spec.getOrdnancePointCost(null)
                    if (ordnance <= 0f) {
                        0f
                    } else {
                        val numerator = if (mode == WeaponSortMode.DPS_PER_OP) {
                            stats.dps
                        } else {
                            stats.damagePerShot
                        }
                        numerator / ordnance
                    }
                }
            }
            // Turns NaN or infinity, such as from odd stats, into 0 so comparisons stay
            // consistent.
            value.takeIf { it.isFinite() } ?: 0f
        }.getOrDefault(0f)
    }

    /**
     * Collects the autofit category, the prioritized categories and the primary role, lowercased
     * with blanks dropped, so keys from different sources compare equal. A weapon with none gets
     * one synthetic key such as "fallback:KINETIC:false:true", which can only match other weapons
     * that also lack role data.
     */
    fun weaponRoleKeys(spec: WeaponSpecAPI): Set<String> {
        val keys = mutableSetOf<String>()
        spec.autofitCategory?.takeIf { it.isNotBlank() }?.let {
            keys.add(it.lowercase())
        }
        spec.autofitCategoriesInPriorityOrder
            ?.filter { it.isNotBlank() }
            ?.forEach { keys.add(it.lowercase()) }
        spec.primaryRoleStr?.takeIf { it.isNotBlank() }?.let {
            keys.add(it.lowercase())
        }
        if (keys.isEmpty()) {
            val pd = spec.aiHints.any { it == AIHints.PD || it == AIHints.PD_ALSO }
            keys.add("fallback:${spec.damageType}:${spec.isBeam}:$pd")
        }
        return keys
    }

    fun weaponSimilarityScore(candidate: WeaponSpecAPI, reference: WeaponSpecAPI): Float {
        // A weapon never scores as its own replacement; errors and non-finite sums also end at
        // negative infinity.
        if (candidate.weaponId == reference.weaponId) return Float.NEGATIVE_INFINITY
        return runCatching {
            var score = 0f
            val stats = candidate.derivedStats
            val referenceStats = reference.derivedStats
            val candidateRoles = weaponRoleKeys(candidate)
            val referenceRoles = weaponRoleKeys(reference)
            // Each shared role key adds 300, so two shared keys give 600.
            score += candidateRoles.intersect(referenceRoles).size * 300f

            val candidatePD = candidate.aiHints.any {
                it == AIHints.PD || it == AIHints.PD_ALSO
            }
            val referencePD = reference.aiHints.any {
                it == AIHints.PD || it == AIHints.PD_ALSO
            }
            // Both PD gives +220, a PD mismatch gives a heavy −600, and neither PD adds nothing.
            score += when {
                candidatePD && referencePD -> 220f
                candidatePD != referencePD -> -600f
                else -> 0f
            }
            if (candidate.damageType == reference.damageType) score += 130f
            if (candidate.isBeam == reference.isBeam) score += 160f else score -= 220f
            score += if (candidate.size == reference.size) 180f else -180f
            if (candidate.mountType == reference.mountType) score += 70f

            // Each closeness ratio in 0..1 is weighted; for example ranges of 600 and 800 give
            // 0.75 × 160 = 120.
            score += closeness(candidate.maxRange, reference.maxRange) * 160f
            score += closeness(stats.damagePerShot, referenceStats.damagePerShot) * 110f
            score += closeness(stats.dps, referenceStats.dps) * 80f
            score += fireRateCloseness(candidate, reference) * 220f

            // Burst fire is judged only when at least one side bursts, so two non-burst weapons
            // gain nothing here.
            val candidateBurst = candidate.burstSize > 1 || stats.burstFireDuration > 0f
            val referenceBurst = reference.burstSize > 1 || referenceStats.burstFireDuration > 0f
            if (candidateBurst || referenceBurst) {
                score += if (candidateBurst == referenceBurst) 120f else -100f
            }

            // A magazine means ammo use with a positive capacity and a positive regeneration rate,
            // the same test as REGENERATING_MAGAZINE below.
            val candidateMagazine = candidate.usesAmmo() &&
                candidate.maxAmmo > 0 && candidate.ammoPerSecond > 0f
            val referenceMagazine = reference.usesAmmo() &&
                reference.maxAmmo > 0 && reference.ammoPerSecond > 0f
            if (candidateMagazine || referenceMagazine) {
                score += if (candidateMagazine == referenceMagazine) 320f else -140f
                if (candidateMagazine && referenceMagazine) {
                    score += closeness(candidate.maxAmmo.toFloat(), reference.maxAmmo.toFloat()) * 60f
                    score += closeness(candidate.ammoPerSecond, reference.ammoPerSecond) * 60f
                }
            }

            // Tags are reduced to their leading letters before matching, so each shared semantic
            // tag adds 60.
            val semanticTags = setOf("pd", "lr", "sr", "beam", "strike", "kinetic", "energy", "he")
            score += relevantTags(semanticTags, candidate).intersect(relevantTags(semanticTags, reference)).size * 60f

            score.takeIf { it.isFinite() } ?: Float.NEGATIVE_INFINITY
        }.getOrDefault(Float.NEGATIVE_INFINITY)
    }

    /**
     * Applies cheap hard rejects before computing the full score, and any exception yields false.
     */
    fun weaponIsSimilar(candidate: WeaponSpecAPI, reference: WeaponSpecAPI): Boolean {
        if (candidate.weaponId == reference.weaponId) return false
        return runCatching {
            val sharesRole = weaponRoleKeys(candidate).intersect(weaponRoleKeys(reference)).isNotEmpty()
            val candidatePD = candidate.aiHints.any { it == AIHints.PD || it == AIHints.PD_ALSO }
            val referencePD = reference.aiHints.any { it == AIHints.PD || it == AIHints.PD_ALSO }
            // A PD mismatch or a beam mismatch rejects outright, whatever the score.
            if (candidatePD != referencePD) return false
            if (candidate.isBeam != reference.isBeam) return false

            val candidateMagazine = candidate.usesAmmo() && candidate.maxAmmo > 0 &&
                candidate.ammoPerSecond > 0f
            val referenceMagazine = reference.usesAmmo() && reference.maxAmmo > 0 &&
                reference.ammoPerSecond > 0f
            // A magazine mismatch is tolerated only when the weapons share a role and their fire
            // rates are at least 0.6 close.
            if (candidateMagazine != referenceMagazine &&
                (!sharesRole || fireRateCloseness(candidate, reference) < 0.6f)
            ) {
                return false
            }
            // Requires concrete shared evidence, so a pair cannot pass on generic size, range or
            // damage matches alone. Fallback role keys count as shared roles here.
            val hasSpecificEvidence = sharesRole ||
                (candidatePD && referencePD) ||
                (candidateMagazine && referenceMagazine)

            hasSpecificEvidence && weaponSimilarityScore(candidate, reference) >= SIMILARITY_THRESHOLD
        }.getOrDefault(false)
    }

    /**
     * Returns smaller/larger clamped to 0..1. For example 3 and 4 give 0.75, and 0 and 5 give 0.
     * Both non-positive counts as a full match (1), and any non-finite input gives 0.
     */
    fun closeness(
        first: Float,
        second: Float
    ): Float {
        if (!first.isFinite() || !second.isFinite()) return 0f
        if (first <= 0f && second <= 0f) return 1f
        val larger = maxOf(first, second)
        if (larger <= 0f) return 0f
        return (minOf(first, second) / larger).coerceIn(0f, 1f)
    }

    /** Compares sustained and burst fire rates; the best-matching pair of rates decides. */
    fun fireRateCloseness(first: WeaponSpecAPI, second: WeaponSpecAPI): Float {
        val firstRates = rates(first)
        val secondRates = rates(second)
        // A weapon with no usable rate cannot be compared and gets 0.
        if (firstRates.isEmpty() || secondRates.isEmpty()) return 0f
        // Takes the best pair across sustained and burst rates, so a burst weapon can match a
        // steady one on either rate.
        return firstRates.maxOf { firstRate ->
            secondRates.maxOf { secondRate -> closeness(firstRate, secondRate) }
        }
    }

    /**
     * Reports weapon mechanisms beyond the standard stats, such as effect hooks, projectile
     * behaviors, magazines and charge cycles. A lookup that throws counts as absent.
     */
    fun weaponExtraMechanisms(spec: WeaponSpecAPI, installed: WeaponAPI? = null): Set<String> {
        val mechanisms = mutableSetOf<String>()

        val hasEffectPlugin = runCatching {
            // Without an installed weapon this check is false, so spec-only calls never report
            // WEAPON_EFFECT.
            installed?.effectPlugin != null
        }.getOrDefault(false)
        if (hasEffectPlugin) mechanisms.add("WEAPON_EFFECT")

        if (spec is BeamWeaponSpecAPI) {
            val hasEffectClass = runCatching {
                !spec.effectClassName.isNullOrBlank()
            }.getOrDefault(false)
            if (hasEffectClass || runCatching { spec.beamEffect != null }.getOrDefault(false)) {
                mechanisms.add("BEAM_EFFECT")
            }
        }

        // A null projectile spec adds nothing, while a type that is neither a projectile nor a
        // missile spec is flagged CUSTOM_PROJECTILE.
        val projectile = runCatching { spec.projectileSpec }.getOrNull()
        when (projectile) {
            is ProjectileSpecAPI -> {
                val hasHitClass = runCatching {
                    !projectile.onHitClassName.isNullOrBlank()
                }.getOrDefault(false)
                if (hasHitClass || runCatching { projectile.onHitEffect != null }.getOrDefault(false)) {
                    mechanisms.add("ON_HIT")
                }
                val hasFireClass = runCatching {
                    !projectile.onFireClassName.isNullOrBlank()
                }.getOrDefault(false)
                if (hasFireClass || runCatching { projectile.onFireEffect != null }.getOrDefault(false)) {
                    mechanisms.add("ON_FIRE")
                }
                // Either a behavior spec or a non-empty behavior JSON counts as custom behavior.
                if (runCatching { projectile.behaviorSpec != null }.getOrDefault(false) ||
                    runCatching { (projectile.behaviorJSON?.length() ?: 0) > 0 }.getOrDefault(false)
                ) {
                    mechanisms.add("PROJECTILE_BEHAVIOR")
                }
            }
            is MissileSpecAPI -> {
                val hasHitClass = runCatching {
                    !projectile.onHitClassName.isNullOrBlank()
                }.getOrDefault(false)
                if (hasHitClass || runCatching { projectile.onHitEffect != null }.getOrDefault(false)) {
                    mechanisms.add("ON_HIT")
                }
                val hasFireClass = runCatching {
                    !projectile.onFireClassName.isNullOrBlank()
                }.getOrDefault(false)
                if (hasFireClass || runCatching { projectile.onFireEffect != null }.getOrDefault(false)) {
                    mechanisms.add("ON_FIRE")
                }
                if (runCatching { projectile.behaviorSpec != null }.getOrDefault(false) ||
                    runCatching { (projectile.behaviorJSON?.length() ?: 0) > 0 }.getOrDefault(false)
                ) {
                    mechanisms.add("MISSILE_BEHAVIOR")
                }
            }
            null -> Unit
            else -> mechanisms.add("CUSTOM_PROJECTILE")
        }

        // A spec that hides DPS in its tooltip is treated as having non-standard damage output.
        if (runCatching { spec.isNoDPSInTooltip }.getOrDefault(false)) {
            mechanisms.add("NONSTANDARD_DPS")
        }
        if (runCatching { spec.hasTag("damage_special") }.getOrDefault(false)) {
            mechanisms.add("SPECIAL_DAMAGE")
        }

        val hasCustomDescription = runCatching {
            !spec.customPrimary.isNullOrBlank()
        }.getOrDefault(false)
        if (hasCustomDescription ||
            runCatching { !spec.customAncillary.isNullOrBlank() }.getOrDefault(false)
        ) {
            mechanisms.add("CUSTOM_DESCRIPTION")
        }

        if (runCatching {
                spec.usesAmmo() && spec.maxAmmo > 0 && spec.ammoPerSecond > 0f
            }.getOrDefault(false)
        ) {
            mechanisms.add("REGENERATING_MAGAZINE")
        }
        if (runCatching { spec.isInterruptibleBurst }.getOrDefault(false)) {
            mechanisms.add("INTERRUPTIBLE_BURST")
        }
        if (runCatching { spec.isBurstBeam }.getOrDefault(false)) {
            mechanisms.add("BURST_BEAM")
        }
        // Any positive charge, beam charge-up or beam charge-down time counts as a charge cycle.
        if (runCatching { spec.chargeTime > 0f }.getOrDefault(false) ||
            runCatching { spec.beamChargeupTime > 0f }.getOrDefault(false) ||
            runCatching { spec.beamChargedownTime > 0f }.getOrDefault(false)
        ) {
            mechanisms.add("CHARGE_CYCLE")
        }

        return mechanisms
    }

    /**
     * Lowercases each tag and keeps only its leading letters, so "PD_AI" becomes "pd" and
     * "kinetic3" becomes "kinetic". Only names in semanticTags survive.
     */
    private fun relevantTags(
        semanticTags: Set<String>,
        spec: WeaponSpecAPI
    ): Set<String> {
        return spec.tags
            .map { it.lowercase().takeWhile(Char::isLetter) }
            .filter { it in semanticTags }
            .toSet()
    }

    /**
     * Builds up to two shots-per-second rates. The sustained rate is dps/damagePerShot. The burst
     * rate is (burstSize − 1)/burstFireDuration, because n shots span n − 1 intervals; for example
     * 4 shots over 0.6 s give 5/s.
     */
    private fun rates(spec: WeaponSpecAPI): List<Float> {
        val result = mutableListOf<Float>()
        val stats = spec.derivedStats
        if (stats.dps > 0f && stats.damagePerShot > 0f) {
            result.add(stats.dps / stats.damagePerShot)
        }
        if (spec.burstSize > 1 && stats.burstFireDuration > 0f) {
            result.add((spec.burstSize - 1f) / stats.burstFireDuration)
        }
        // Drops non-finite or non-positive rates so closeness never sees unusable values.
        return result.filter { it.isFinite() && it > 0f }
    }
}
