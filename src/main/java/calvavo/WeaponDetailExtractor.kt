/*
 * Builds a sectioned, classified detail snapshot for one weapon spec, reading each spec value
 * through runCatching so that a failing or out-of-range reading becomes a missing value instead of
 * an exception. Raw derived stats are read first and passed to classify, whose delivery, firing,
 * flux and ammo results decide which rows each section holds. Derived values such as lifecycle
 * seconds, delivery flux and the two rates are computed once and reused by the static sections and
 * by the live section, which goes in front when an installed weapon is given. A missile section is
 * appended last when the projectile spec is a missile.
 */
package calvavo

import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.MissileSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI

// This file shows part of the WeaponDetailExtractor object. This part builds the detail
// snapshot for one weapon spec and its optional installed instance, grouping the values
// into output, flux, firing, ammo, handling and basic sections.
// Members used here and declared in other parts of the object:
//   private fun classify(projectile: Any?, beam: Boolean, burstBeam: Boolean, burstSize: Int?, interruptible: Boolean, usesAmmo: Boolean, maxAmmo: Int?, ammoRate: Float?, fluxSecond: Float?): WeaponSemantics
//   private fun missileSection(spec: MissileSpecAPI, row: (String, Any?, DetailQuality?, String?) -> WeaponDetailRow): WeaponDetailSection
//   private fun behaviorKey(name: String): String
//   private fun enumKey(value: Enum<*>): String
//   private fun row(key: String, value: Any?, quality: DetailQuality? = null, group: String? = null): WeaponDetailRow
//   private fun semanticRow(key: String, valueKey: String): WeaponDetailRow
//   private fun enumRow(key: String, value: String?, group: String): WeaponDetailRow
//   private fun ratio(a: Float?, b: Float?): Float?
//   private fun period(rate: Float?): Float?
//   private fun liveSection(api: WeaponAPI, semantics: WeaponSemantics, range: Float?, op: Float?, dps: Float?, sustainedDps: Float?, burstDamage: Float?, burstDuration: Float?, burstDps: Float?, dph: Float?, baseFluxCost: Float?, fluxSecond: Float?, sustainedFluxSecond: Float?, fluxPerDamage: Float?, ammoRate: Float?, cycle: Float?, burstRate: Float?, averageRate: Float?, maxAmmo: Int?, customBehavior: Boolean, spec: WeaponSpecAPI, projectile: MissileSpecAPI?): WeaponDetailSection
object WeaponDetailExtractor {
    /** Builds the classified detail snapshot of [spec]; [installed], when given, adds a live section in front. */
    fun extract(spec: WeaponSpecAPI, installed: WeaponAPI? = null): WeaponDetailSnapshot {
        // A failed derivedStats read leaves stats null, so every safe-call reading below also
        // becomes null.
        val stats = runCatching { spec.derivedStats }.getOrNull()
        // Readings that fail, are not finite or are negative are treated as missing.
        val damagePerShot = runCatching { stats?.damagePerShot }.getOrNull()?.takeIf { it.isFinite() && it >= 0f }
        // For continuous beams this value is shown as plain DPS; for other deliveries it is shown
        // as cycle DPS.
        val dps = runCatching { stats?.dps }.getOrNull()?.takeIf { it.isFinite() && it >= 0f }
        val burstDamage = runCatching { stats?.burstDamage }.getOrNull()?.takeIf { it.isFinite() && it >= 0f }
        val burstDuration = runCatching { stats?.burstFireDuration }.getOrNull()?.takeIf { it.isFinite() && it >= 0f }
        // Burst damage divided by burst duration, for example 400 damage over 2 s gives 200. Both
        // must be strictly positive, so a zero-length burst yields null rather than an infinite
        // rate.
        val openLoopDps = if (burstDamage != null && burstDuration != null && burstDamage > 0f && burstDuration > 0f) {
            (burstDamage / burstDuration).takeIf { it.isFinite() && it >= 0f }
        } else null
        val sustainedDps = runCatching { stats?.sustainedDps }.getOrNull()?.takeIf { it.isFinite() && it >= 0f }
        val fluxPerSecond = runCatching { stats?.fluxPerSecond }.getOrNull()?.takeIf { it.isFinite() && it >= 0f }
        val sustainedFluxPerSecond = runCatching { stats?.sustainedFluxPerSecond }.getOrNull()?.takeIf { it.isFinite() && it >= 0f }
        val fluxPerDamage = runCatching { stats?.fluxPerDam }.getOrNull()?.takeIf { it.isFinite() && it >= 0f }
        // The same OP value feeds the DPS-per-OP row, the basic section and the live section.
        val op = runCatching { spec.getOrdnancePointCost(null) }.getOrNull()?.takeIf { it.isFinite() && it >= 0f }

        // If the mechanism lookup fails, the empty default leaves customBehavior false.
        val mechanisms = runCatching { AdvancedWeaponRules.weaponExtraMechanisms(spec, installed) }.getOrDefault(emptySet())
        // A single matching mechanism name is enough to mark the weapon as having custom behavior.
        val customBehavior = mechanisms.any {
            it in setOf("WEAPON_EFFECT", "BEAM_EFFECT", "ON_HIT", "ON_FIRE",
                "PROJECTILE_BEHAVIOR", "MISSILE_BEHAVIOR", "CUSTOM_PROJECTILE",
                "NONSTANDARD_DPS", "SPECIAL_DAMAGE", "CUSTOM_DESCRIPTION")
        }

        val projectile = runCatching { spec.projectileSpec }.getOrNull()
        val beam = runCatching { spec.isBeam }.getOrDefault(false)
        val burstBeam = runCatching { spec.isBurstBeam }.getOrDefault(false)
        // A negative burst size is treated as missing.
        val burstSize = runCatching { spec.burstSize }.getOrNull()?.takeIf { it >= 0 }
        val interruptible = runCatching { spec.isInterruptibleBurst }.getOrDefault(false)
        val usesAmmo = runCatching { spec.usesAmmo() }.getOrDefault(false)
        // Ammo readings are taken only when the spec reports ammo use; otherwise they stay null
        // whatever the spec holds.
        val maxAmmo = if (usesAmmo) runCatching { spec.maxAmmo }.getOrNull()?.takeIf { it >= 0 } else null
        val ammoPerSecond = if (usesAmmo) runCatching { spec.ammoPerSecond }.getOrNull()?.takeIf { it.isFinite() && it >= 0f } else null
        // classify also receives the flux-per-second reading, so the flux mode it picks can depend
        // on it.
        val sem = classify(projectile, beam, burstBeam, burstSize, interruptible, usesAmmo, maxAmmo,
            ammoPerSecond, fluxPerSecond)
        // Rows computed here instead of read straight from the spec carry this quality, which
        // becomes CUSTOM_BEHAVIOR when a custom mechanism was found.
        val derivedQuality = if (customBehavior) DetailQuality.CUSTOM_BEHAVIOR else DetailQuality.DERIVED

        // Continuous beams show only DPS. Burst beams show burst figures plus cycle DPS. Every
        // other delivery shows per-hit damage and cycle DPS, and adds burst rows only when firing
        // is not SINGLE.
        val output = buildList {
            if (sem.delivery == WeaponDelivery.CONTINUOUS_BEAM) {
                add(row("details.dps", dps))
            } else if (sem.delivery == WeaponDelivery.BURST_BEAM) {
                add(row("details.burstDamage", burstDamage))
                add(row("details.burstDuration", burstDuration))
                add(row("details.burstDps", openLoopDps, derivedQuality))
                add(row("details.cycleDps", dps))
            } else {
                add(row("details.dph", damagePerShot))
                add(row("details.cycleDps", dps))
                if (sem.firing != WeaponFiring.SINGLE) {
                    add(row("details.burstDamage", burstDamage))
                    add(row("details.burstDuration", burstDuration))
                    add(row("details.burstDps", openLoopDps, derivedQuality))
                }
            }
            add(row("details.dpsPerOp", ratio(dps, op), derivedQuality))
            add(row("details.sustainedDps", sustainedDps))
        }

        // Seconds per shot (single fire) or per burst, taken as damage over DPS; none for continuous beams.
        val lifecycleSeconds = when (sem.firing) {
            // Continuous beams have no shot period. A SINGLE-firing weapon divides per-shot damage
            // by DPS, and any other firing mode uses burst damage.
            WeaponFiring.SINGLE -> if (sem.delivery == WeaponDelivery.CONTINUOUS_BEAM) null else ratio(damagePerShot, dps)
            else -> ratio(burstDamage, dps)
        }
        // Despite the name, for PER_SHOT and PER_BURST this holds flux per shot or burst: flux per
        // second times lifecycle seconds, for example 200 × 0.5 = 100. ZERO_FLUX gives 0, and
        // PER_SECOND passes the per-second reading through. The value reaches liveSection as its
        // base flux cost.
        val deliveryFluxPerSecond = when (sem.flux) {
            WeaponFlux.ZERO_FLUX -> 0f
            WeaponFlux.PER_SECOND -> fluxPerSecond
            WeaponFlux.PER_SHOT, WeaponFlux.PER_BURST -> {
                if (fluxPerSecond == null || lifecycleSeconds == null || fluxPerSecond <= 0f || lifecycleSeconds <= 0f) null
                else (fluxPerSecond * lifecycleSeconds).takeIf { it.isFinite() && it >= 0f }
            }
            WeaponFlux.UNKNOWN -> null
        }

        val flux = buildList {
            add(semanticRow("details.fluxMode", enumKey(sem.flux)))
            // A ZERO_FLUX weapon shows only the mode row in this section.
            if (sem.flux != WeaponFlux.ZERO_FLUX) {
                add(row("details.fluxSecond", fluxPerSecond))
                when (sem.flux) {
                    // This row and the burst row below both receive the per-shot or per-burst
                    // amount computed in deliveryFluxPerSecond.
                    WeaponFlux.PER_SHOT -> add(row("details.fluxShot", deliveryFluxPerSecond, derivedQuality))
                    WeaponFlux.PER_BURST -> add(row("details.fluxBurst", deliveryFluxPerSecond, derivedQuality))
                    else -> Unit
                }
                add(row("details.damageFlux", ratio(dps, fluxPerSecond), derivedQuality))
                add(row("details.fluxDamage", fluxPerDamage))
                add(row("details.sustainedFluxSecond", sustainedFluxPerSecond))
            }
        }

        // Counts the gaps between shots, not the shots, so 5 shots over 2 s gives 4 / 2 = 2 per
        // second. burstSize cannot be null inside this branch, because the condition requires it
        // to exceed 1.
        val derivedBurstRate = if (sem.delivery != WeaponDelivery.CONTINUOUS_BEAM && (burstSize ?: 0) > 1) {
            val intervals = (burstSize!! - 1).toFloat()
            if (burstDuration == null || intervals <= 0f || burstDuration <= 0f) null
            else (intervals / burstDuration).takeIf { it.isFinite() && it >= 0f }
        } else null
        // Shots per lifecycle, with a null or zero burst size counted as 1 shot. For example, a
        // burst of 3 with a 1.5 s lifecycle gives 2 shots per second.
        val averageRate = if (sem.delivery == WeaponDelivery.CONTINUOUS_BEAM) null else {
            val shots = (burstSize ?: 1).coerceAtLeast(1).toFloat()
            if (lifecycleSeconds == null || shots <= 0f || lifecycleSeconds <= 0f) null
            else (shots / lifecycleSeconds).takeIf { it.isFinite() && it >= 0f }
        }
        val firing = buildList {
            add(semanticRow("details.firingMode", enumKey(sem.firing)))
            add(row("details.burstSize", burstSize))
            add(row("details.chargeTime", runCatching { spec.chargeTime }.getOrNull()?.takeIf { it.isFinite() && it >= 0f }))
            add(row("details.refire", lifecycleSeconds, derivedQuality))
            // This is the only firing row that is left out when its value is null; the other rows
            // are added even when their value is missing.
            if (derivedBurstRate != null) add(row("details.burstRate", derivedBurstRate, derivedQuality))
            add(row("details.averageRate", averageRate, derivedQuality))
        }

        // UNLIMITED ammo shows only the mode. FINITE adds total ammo damage, for example 250 per
        // shot × 20 rounds = 5000. REGENERATING adds the regeneration rate, period, reload size
        // and reload time.
        val ammo = buildList {
            add(semanticRow("details.ammoMode", enumKey(sem.ammo)))
            if (sem.ammo != WeaponAmmo.UNLIMITED) {
                add(row("details.maxAmmo", maxAmmo))
                if (sem.ammo == WeaponAmmo.FINITE) {
                    val totalAmmoDamage = if (damagePerShot == null || maxAmmo == null ||
                        damagePerShot <= 0f || maxAmmo <= 0) null
                    else (damagePerShot * maxAmmo.toFloat()).takeIf { it.isFinite() && it >= 0f }
                    add(row("details.totalAmmoDamage", totalAmmoDamage, derivedQuality))
                }
                if (sem.ammo == WeaponAmmo.REGENERATING) {
                    add(row("details.ammoPerSecond", ammoPerSecond))
                    add(row("details.ammoPeriod", period(ammoPerSecond), derivedQuality))
                    // Reload time is reload size over ammo per second, so 3 rounds at 0.5 per
                    // second takes 6 s. Both inputs must be positive.
                    val reloadSize = runCatching { spec.reloadSize }.getOrNull()?.takeIf { it.isFinite() && it >= 0f }
                    add(row("details.reloadSize", reloadSize))
                    val reloadTime = if (reloadSize == null || ammoPerSecond == null ||
                        reloadSize <= 0f || ammoPerSecond <= 0f) null
                    else (reloadSize / ammoPerSecond).takeIf { it.isFinite() && it >= 0f }
                    add(row("details.reloadTime", reloadTime, derivedQuality))
                }
            }
        }

        // Every handling row is always present, and a failed or negative reading stays as a row
        // with a null value.
        val handling = listOf(
            row("details.turnRate", runCatching { spec.turnRate }.getOrNull()?.takeIf { it.isFinite() && it >= 0f }),
            row("details.minSpread", runCatching { spec.minSpread }.getOrNull()?.takeIf { it.isFinite() && it >= 0f }),
            row("details.maxSpread", runCatching { spec.maxSpread }.getOrNull()?.takeIf { it.isFinite() && it >= 0f }),
            row("details.spreadPerShot", runCatching { spec.spreadBuildup }.getOrNull()?.takeIf { it.isFinite() && it >= 0f }),
            row("details.spreadDecay", runCatching { spec.spreadDecayRate }.getOrNull()?.takeIf { it.isFinite() && it >= 0f }),
            row("details.autofireAccuracy", runCatching { spec.autofireAccBonus }.getOrNull()?.takeIf { it.isFinite() && it >= 0f })
        )

        // AI hints are added in the set's own order, and a hint whose name cannot be read is
        // skipped. Tags are sorted first, so their annotations come in alphabetical order.
        val annotations = buildList {
            (runCatching { spec.aiHints }.getOrNull() ?: emptySet()).forEach { hint ->
                val name = runCatching { hint.name }.getOrNull() ?: return@forEach
                add(DetailAnnotation(name, behaviorKey(name), DetailAnnotationGroup.AI_BEHAVIOR))
            }
            (runCatching { spec.tags }.getOrNull() ?: emptySet<String>())
                .sorted()
                .forEach { add(WeaponTagDescriptions.describe(it)) }
        }

        val basic = buildList {
            add(semanticRow("details.delivery", enumKey(sem.delivery)))
            // Blank enum names are passed as null, just like failed reads.
            add(enumRow("details.size", runCatching { spec.size.name }.getOrNull()?.takeIf(String::isNotBlank), "size"))
            add(enumRow("details.mount", runCatching { spec.mountType.name }.getOrNull()?.takeIf(String::isNotBlank), "mount"))
            add(enumRow("details.damageType", runCatching { spec.damageType.name }.getOrNull()?.takeIf(String::isNotBlank), "damage"))
            add(row("details.op", op))
            add(row("details.range", runCatching { spec.maxRange }.getOrNull()?.takeIf { it.isFinite() && it >= 0f }))
        }

        // Basic comes first among the static sections. A live section for an installed weapon is
        // inserted at index 0 ahead of them, and a missile section goes last.
        val sections = buildList {
            add(WeaponDetailSection("details.basic", basic))
            add(WeaponDetailSection("details.output", output))
            add(WeaponDetailSection("details.flux", flux))
            add(WeaponDetailSection("details.firing", firing))
            add(WeaponDetailSection("details.ammo", ammo))
            add(WeaponDetailSection("details.handling", handling))

            // The range is read again here. The shared values map positionally: openLoopDps
            // becomes burst DPS, damagePerShot becomes per-hit damage, deliveryFluxPerSecond
            // becomes the base flux cost, and lifecycleSeconds becomes the cycle.
            installed?.let { api ->
                add(0, liveSection(api, sem, runCatching { spec.maxRange }.getOrNull()?.takeIf { it.isFinite() && it >= 0f },
                    op, dps, sustainedDps, burstDamage, burstDuration, openLoopDps, damagePerShot,
                    deliveryFluxPerSecond, fluxPerSecond, sustainedFluxPerSecond, fluxPerDamage,
                    ammoPerSecond, lifecycleSeconds, burstRate = derivedBurstRate, averageRate = averageRate,
                    maxAmmo = maxAmmo, customBehavior = customBehavior, spec = spec,
                    projectile = projectile as? MissileSpecAPI))
            }
            (projectile as? MissileSpecAPI)?.let { add(missileSection(it, ::row)) }
        }

        // A blank or unreadable id becomes "unknown", and the display name falls back to this id
        // when it is blank or unreadable.
        val id = runCatching { spec.weaponId }.getOrNull()?.takeIf(String::isNotBlank) ?: "unknown"
        return WeaponDetailSnapshot(
            id = id,
            displayName = runCatching { spec.weaponName }.getOrNull()?.takeIf(String::isNotBlank) ?: id,
            semantics = sem,
            sections = sections,
            usesCustomBehavior = customBehavior,
            annotations = annotations
        )
    }
}
