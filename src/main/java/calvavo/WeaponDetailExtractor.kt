/*
 * Builds a sectioned, classified detail snapshot for one weapon spec, reading each spec value
 * through runCatching so that a failing or out-of-range reading becomes a missing value instead of
 * an exception. Raw derived stats are read first and passed to classify, whose delivery, firing,
 * flux and ammo results decide which rows each section holds. Derived values such as lifecycle
 * seconds, delivery flux and the two rates are computed once and reused by the static sections and
 * by the live section, which goes in front when an installed weapon is given. A missile section is
 * appended last when the projectile spec is a missile.
 *
 * Builds the "current ship" detail section for a mounted weapon by setting live values from the
 * weapon instance, its missile spec and the ship's mutable stats beside base values supplied by
 * the caller. Every live read goes through a local guard that turns exceptions into null. The
 * reads feed a few ratios (damage, rate, flux and ammo regeneration), and those ratios scale the
 * base DPS, flux and cycle figures. Each result becomes a comparison row in a fixed order. Rows
 * whose quality ends up UNAVAILABLE are dropped before the section is returned.
 *
 * Works out a weapon's figures after the modifiers of the ship it is mounted on: ordnance point
 * cost, fire rate, damage, range and ammo regeneration. Each helper reads the ship's mutable stats
 * inside runCatching. When the weapon has no ship, a lookup throws, or the result is not finite or
 * out of range, it returns null or a neutral value. Cost applies a dynamic stat mod chosen by
 * weapon type and size, then passes the rounded value through each registered cost listener in
 * turn. The burst-beam rate is derived from the raw rate multiplier by comparing firing cycles.
 *
 * Turns raw weapon attributes into four category tags and gathers missile stats into labelled
 * rows, using small helpers that work on nullable floats. The helpers return null when an input is
 * missing, a bonus call fails or a result is not finite, so a null fed into one of them carries
 * through any chain of them. The object holds no state, so its functions can be called in any
 * order.
 *
 * Turns weapon data into localization keys and formatted display rows. Three lookups translate AI
 * hint names, weapon enum constants, and group/value pairs into keys. The safe and derive helpers
 * guard raw reads and computed numbers, turning failures into null. row then renders any
 * value as text and marks a null as unavailable. The comparison helpers extend that row with a
 * base value, a relative change and a difference.
 */
package calvavo

import com.fs.starfarer.api.combat.MutableStat
import com.fs.starfarer.api.combat.StatBonus
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.combat.listeners.WeaponOPCostModifier
import com.fs.starfarer.api.loading.MissileSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

// extract builds the detail snapshot for one weapon spec and its optional installed instance,
// grouping the values into output, flux, firing, ammo, handling and basic sections.
/**
 * Singleton object, so missileStatLogState below is one map shared by every call for as long as
 * the object lives.
 */
/**
 * Helpers that compute ordnance point cost, rate, damage, range and ammo regeneration
 * multipliers for a weapon.
 */
// Weapon classification, the missile detail section builder, and the
// helpers that apply, invert, multiply and clamp stat values.
internal object WeaponDetailExtractor {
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
                    ammoPerSecond, lifecycleSeconds, baseBurstRate = derivedBurstRate, baseAverageRate = averageRate,
                    baseAmmo = maxAmmo, customBehavior = customBehavior, spec = spec,
                    missile = projectile as? MissileSpecAPI))
            }
            (projectile as? MissileSpecAPI)?.let { add(missileSection(it, ::row)) }
        }

        // A blank or unreadable id becomes "unknown", and the display name falls back to this id
        // when it is blank or unreadable.
        val id = runCatching { spec.weaponId }.getOrNull()?.takeIf(String::isNotBlank) ?: "unknown"
        return WeaponDetailSnapshot(
            weaponId = id,
            title = runCatching { spec.weaponName }.getOrNull()?.takeIf(String::isNotBlank) ?: id,
            semantics = sem,
            sections = sections,
            customBehavior = customBehavior,
            annotations = annotations
        )
    }

    private val missileStatLogState = mutableMapOf<String, Set<String>>()

    /**
     * Reads the "on ship" rows for the weapon's actual current mount.
     *
     * Each row compares a current value, read from the weapon/missile instance or derived from
     * the base values and the ship's stat modifiers, with its base value. Rows are classified as
     * EXACT, DERIVED or CUSTOM_BEHAVIOR; rows that end up UNAVAILABLE are left out.
     */
    private fun liveSection(
        weapon: WeaponAPI,
        semantics: WeaponSemantics,
        baseRange: Float?,
        baseOp: Float?,
        baseDps: Float?,
        baseSustainedDps: Float?,
        baseBurstDamage: Float?,
        baseBurstDuration: Float?,
        baseBurstDps: Float?,
        baseDamagePerHit: Float?,
        baseFluxCost: Float?,
        baseFluxSecond: Float?,
        baseSustainedFluxSecond: Float?,
        baseFluxPerDamage: Float?,
        baseAmmoRate: Float?,
        baseCycle: Float?,
        baseBurstRate: Float?,
        baseAverageRate: Float?,
        baseAmmo: Int?,
        customBehavior: Boolean,
        spec: WeaponSpecAPI,
        missile: MissileSpecAPI?,
    ): WeaponDetailSection {
        // Catches Throwable rather than Exception. Any failing read, error or exception, becomes
        // null and blanks only the rows that depend on it, not the whole section.
        fun <T> get(block: () -> T?): T? = try { block() } catch (_: Throwable) { null }
        // Keeps zero but maps NaN, infinities and negatives to null, so one bad live value cannot
        // push a garbage number into a row.
        fun Float?.usable(): Float? = this?.takeIf { it.isFinite() && it >= 0f }
        // Every factor must be present and positive; the result must be finite and non-negative.
        fun modifier(vararg factors: Float?, compute: (List<Float>) -> Float): Float? {
            // The `return null` inside the inline map returns from modifier itself. A null, zero
            // or negative factor therefore makes the whole result null. NaN passes this check
            // because `NaN <= 0f` is false, but usable() on the result then rejects it. Example:
            // factors (120, 100) with division give 1.2.
            val usable = factors.map { factor -> factor?.takeIf { !(it <= 0f) } ?: return null }
            return compute(usable).usable()
        }

        // Fallback damage ratio taken from the live damage object, for example damage 120 over
        // base 100 gives 1.2. It is used only when the calculated per-hit damage cannot be
        // compared with baseDamagePerHit.
        val baseDamage = get { weapon.damage?.baseDamage }.usable()
        val damageBeforeBonus = get { weapon.damage?.damage }.usable()
        val observedDamageModifier = modifier(damageBeforeBonus, baseDamage) { (value, base) -> value / base }
        // The preferred ratio divides the calculated per-hit damage by the caller's
        // baseDamagePerHit, so the current damage and the ratio stay consistent whenever the
        // calculation succeeds.
        val calculatedDamage = modifiedDamage(weapon, baseDamagePerHit)
        val damageModifier = modifier(calculatedDamage, baseDamagePerHit) { (value, base) ->
            value / base
        } ?: observedDamageModifier
        // The raw rate multiplier is refined with the weapon's semantics, base burst duration and
        // charge time. Every rate-scaled row below (DPS, average rate, cycle, flux per second) is
        // null if the result is null or not positive.
        val rawRateMultiplier = rateMultiplier(weapon)
        val chargeTime = get { spec.chargeTime }.usable()
        val effectiveRateMultiplier = effectiveRateMultiplier(
            weapon,
            semantics,
            rawRateMultiplier,
            baseBurstDuration,
            chargeTime,
        )
        val regenerationModifier = ammoRegenMultiplier(weapon)
        // Derived rows are marked CUSTOM_BEHAVIOR instead of DERIVED when the caller flags the
        // weapon as having custom behaviour.
        val derivedQuality = if (customBehavior) DetailQuality.CUSTOM_BEHAVIOR else DetailQuality.DERIVED

        // The live range is preferred. modifiedRange is consulted only when that read fails, is
        // negative or is not finite. A live range of 0 is kept.
        val currentRange = get { weapon.range }.usable() ?: modifiedRange(weapon, baseRange)
        val currentDamage = calculatedDamage
            ?: modifier(baseDamagePerHit, damageModifier) { (damage, modifier) -> damage * modifier }
        // Example: base DPS 200, damage ratio 1.1 and rate 1.25 give 275.
        val currentDps = modifier(baseDps, damageModifier, effectiveRateMultiplier) { (value, damage, rate) ->
            value * damage * rate
        }
        // Only regenerating ammo has its own sustained figure, scaled by the regeneration
        // multiplier. For every other ammo kind the sustained row repeats the cycle DPS.
        val currentSustainedDps = if (semantics.ammo == WeaponAmmo.REGENERATING) {
            modifier(baseSustainedDps, damageModifier, regenerationModifier) { (value, damage, regen) ->
                value * damage * regen
            }
        } else currentDps
        // Single-shot weapons get no current burst values, so their burst rows carry a null
        // current value.
        val currentBurstDamage = if (semantics.firing == WeaponFiring.SINGLE) null else
            modifier(baseBurstDamage, damageModifier) { (value, damage) -> value * damage }
        val currentBurstDps = if (semantics.firing == WeaponFiring.SINGLE) null else
            modifier(baseBurstDps, damageModifier) { (value, damage) -> value * damage }
        // Burst rate is never rescaled, so this row always shows the base value on both sides.
        val currentBurstRate = baseBurstRate
        val currentAverageRate = modifier(baseAverageRate, effectiveRateMultiplier) { (value, rate) -> value * rate }
        // A cycle is a time, so it divides by the rate multiplier: a 2 s base cycle at rate 1.25
        // becomes 1.6 s.
        val currentCycle = modifier(baseCycle, effectiveRateMultiplier) { (value, rate) -> value / rate }
        val currentAmmoRate = if (semantics.ammo == WeaponAmmo.REGENERATING)
            get { weapon.ammoPerSecond }.usable() else null

        val currentFluxCost = get { weapon.fluxCostToFire }.usable()
        // The flux ratio compares the live flux cost with the base per-shot cost. When that is
        // missing or zero it compares with the base flux per second instead. Example: live 110
        // against base 100 gives 1.1. A live cost of 0 makes the ratio null, because modifier
        // rejects factors that are not positive.
        val fluxModifier = when {
            baseFluxCost != null && baseFluxCost > 0f ->
                modifier(currentFluxCost, baseFluxCost) { (current, base) -> current / base }
            baseFluxSecond != null && baseFluxSecond > 0f ->
                modifier(currentFluxCost, baseFluxSecond) { (current, base) -> current / base }
            else -> null
        }
        // Continuous beam flux per second is not scaled by the rate multiplier.
        val currentFluxSecond = modifier(baseFluxSecond, fluxModifier, effectiveRateMultiplier) { (value, modifier, rate) ->
            value * modifier * if (semantics.delivery == WeaponDelivery.CONTINUOUS_BEAM) 1f else rate
        }
        val currentSustainedFluxSecond = if (semantics.ammo == WeaponAmmo.REGENERATING)
            modifier(baseSustainedFluxSecond, fluxModifier, regenerationModifier) { (value, modifier, regen) ->
                value * modifier * regen
            } else currentFluxSecond
        // Flux is multiplied in and damage divided out. For example, 1.0 flux per damage with flux
        // ratio 1.1 and damage ratio 1.2 becomes about 0.917.
        val currentFluxPerDamage = modifier(baseFluxPerDamage, fluxModifier, damageModifier) { (value, modifier, damage) ->
            value * modifier / damage
        }

        // Reload sizes are read only for regenerating ammo. For other ammo kinds both reload times
        // below therefore stay null.
        val currentReloadSize = if (semantics.ammo == WeaponAmmo.REGENERATING)
            get { weapon.ammoTracker?.reloadSize }.usable() else null
        val baseReloadSize = if (semantics.ammo == WeaponAmmo.REGENERATING)
            get { spec.reloadSize }.usable() else null
        // Reload time is clip size over regeneration rate: 3 rounds at 0.5 per second take 6 s.
        val currentReloadTime = modifier(currentReloadSize, currentAmmoRate) { (reload, rate) -> reload / rate }
        val baseReloadTime = modifier(baseReloadSize, baseAmmoRate) { (reload, rate) -> reload / rate }

        // A negative live max ammo is dropped. A max ammo of 0 survives here but makes the
        // total-ammo-damage product null, because modifier needs every factor positive.
        val currentMaxAmmo = if (semantics.ammo == WeaponAmmo.UNLIMITED) null
            else get { weapon.maxAmmo }?.takeIf { it >= 0 }
        // Total damage of a full magazine, computed only for finite ammo. The current side uses
        // the live max ammo and the ratio, the base side uses the caller's base ammo count.
        val currentTotalAmmoDamage = if (semantics.ammo == WeaponAmmo.FINITE)
            modifier(baseDamagePerHit, damageModifier, currentMaxAmmo?.toFloat()) { (damage, modifier, ammo) ->
                damage * modifier * ammo
            } else null
        val baseTotalAmmoDamage = if (semantics.ammo == WeaponAmmo.FINITE)
            modifier(baseDamagePerHit, baseAmmo?.toFloat()) { (damage, ammo) -> damage * ammo } else null

        // Null when the weapon has no ship or the read fails. Every ship stat below then reads as
        // null and is handed to the helpers as such.
        val weaponStatsObject = get { weapon.ship?.mutableStats }
        val currentOp = currentOrdnancePointCost(weapon, spec, baseOp)

        val slot = get { weapon.slot }
        // Hardpoints halve every spread value on both the base and the current side, so a min
        // spread of 10 becomes 5 before any ship multiplier is applied.
        val hardpointMultiplier = if (get { slot?.isHardpoint } == true) 0.5f else 1f

        val baseTurnRate = get { spec.turnRate }.usable()
        // Both beam deliveries take the beam turn-rate bonus; all other deliveries take the
        // general weapon turn-rate bonus.
        val currentTurnRate = applyBonus(baseTurnRate, get {
            if (semantics.delivery == WeaponDelivery.CONTINUOUS_BEAM || semantics.delivery == WeaponDelivery.BURST_BEAM)
                weaponStatsObject?.beamWeaponTurnRateBonus
            else weaponStatsObject?.weaponTurnRateBonus
        })
        // The live max health is the current value. The base value is recovered by passing that
        // same live value and the ship's health bonus to invertBonus.
        val baseHealth = invertBonus(get { weapon.maxHealth }.usable(), get { weaponStatsObject?.weaponHealthBonus })
        val currentHealth = get { weapon.maxHealth }.usable()

        val baseMinRecoil = get { spec.minSpread }.usable()?.times(hardpointMultiplier)
        val baseMaxRecoil = get { spec.maxSpread }.usable()?.times(hardpointMultiplier)
        val baseRecoilPerShot = get { spec.spreadBuildup }.usable()?.times(hardpointMultiplier)
        val baseRecoilDecay = get { spec.spreadDecayRate }.usable()?.times(hardpointMultiplier)
        // Min and max spread are both scaled by the same maxRecoilMult stat.
        val currentMinRecoil = multiply(baseMinRecoil, get { weaponStatsObject?.maxRecoilMult?.modifiedValue })
        val currentMaxRecoil = multiply(baseMaxRecoil, get { weaponStatsObject?.maxRecoilMult?.modifiedValue })

        // The small-weapons-only recoil multiplier is applied only to SMALL weapons; other sizes
        // use a factor of 1.
        val applySmallOnlyRecoil = get { weapon.size == WeaponAPI.WeaponSize.SMALL } == true
        val currentRecoilPerShot = multiply(
            baseRecoilPerShot,
            get { weaponStatsObject?.recoilPerShotMult?.modifiedValue },
            if (applySmallOnlyRecoil) get { weaponStatsObject?.recoilPerShotMultSmallWeaponsOnly?.modifiedValue } else 1f,
        )
        val currentRecoilDecay = multiply(baseRecoilDecay, get { weaponStatsObject?.recoilDecayMult?.modifiedValue })

        // Base projectile speed is the live weapon's value and is read only for PROJECTILE
        // delivery.
        val baseProjectileSpeed = if (semantics.delivery == WeaponDelivery.PROJECTILE)
            get { weapon.projectileSpeed }.usable() else null
        // Weapons whose spec marks them unaffected by projectile speed bonuses keep the base speed
        // as their current speed. The same flag also governs missile launch speed below.
        val affectedByProjectileSpeed = get { spec.isUnaffectedByProjectileSpeedBonuses } != true
        val currentProjectileSpeed = if (baseProjectileSpeed == null || !affectedByProjectileSpeed) baseProjectileSpeed else {
            multiply(
                baseProjectileSpeed,
                get { weaponStatsObject?.projectileSpeedMult?.modifiedValue },
                when (get { weapon.type }) {
                    // Ballistic and energy weapons add their type-specific multiplier on top of
                    // the general one; every other type uses 1.
                    WeaponAPI.WeaponType.BALLISTIC -> get { weaponStatsObject?.ballisticProjectileSpeedMult?.modifiedValue }
                    WeaponAPI.WeaponType.ENERGY -> get { weaponStatsObject?.energyProjectileSpeedMult?.modifiedValue }
                    else -> 1f
                },
            )
        }

        val baseAutofire = get { spec.autofireAccBonus }.usable()
        // The ship's autofire aim accuracy is combined with the spec bonus and clamped to [-1, 1].
        // A negative spec bonus is already nulled by usable().
        val currentAutofire = addAndClamp(
            baseAutofire,
            get { weaponStatsObject?.autofireAimAccuracy?.modifiedValue },
            min = -1f,
            max = 1f,
        )

        val missileHull = get { missile?.hullSpec }
        val engine = get { missileHull?.engineSpec }
        val baseMissileLaunchSpeed = get { missile?.launchSpeed }.usable()
        // Missile launch speed uses only the general projectile speed multiplier, with no
        // type-specific factor.
        val currentMissileLaunchSpeed = if (baseMissileLaunchSpeed == null || !affectedByProjectileSpeed) {
            baseMissileLaunchSpeed
        } else multiply(baseMissileLaunchSpeed, get { weaponStatsObject?.projectileSpeedMult?.modifiedValue })

        val currentAmmo = if (semantics.ammo == WeaponAmmo.UNLIMITED) null
            else get { weapon.ammo }?.takeIf { it >= 0 }

        val baseMissileHealth = get { missileHull?.hitpoints }.usable()
        val currentMissileHealth = applyBonus(
            get { missileHull?.hitpoints }.usable(),
            get { weaponStatsObject?.missileHealthBonus },
        )
        val baseMissileSpeed = get { engine?.maxSpeed }.usable()
        val currentMissileSpeed = applyBonus(
            get { engine?.maxSpeed }.usable(),
            get { weaponStatsObject?.missileMaxSpeedBonus },
        )
        val baseMissileAcceleration = get { engine?.acceleration }.usable()
        val currentMissileAcceleration = applyBonus(
            get { engine?.acceleration }.usable(),
            get { weaponStatsObject?.missileAccelerationBonus },
        )
        // Deceleration is scaled by the same missileAccelerationBonus as acceleration.
        val baseMissileDeceleration = get { engine?.deceleration }.usable()
        val currentMissileDeceleration = applyBonus(
            get { engine?.deceleration }.usable(),
            get { weaponStatsObject?.missileAccelerationBonus },
        )
        val baseMissileTurnRate = get { engine?.maxTurnRate }.usable()
        val currentMissileTurnRate = applyBonus(
            get { engine?.maxTurnRate }.usable(),
            get { weaponStatsObject?.missileMaxTurnRateBonus },
        )
        val baseMissileTurnAcceleration = get { engine?.turnAcceleration }.usable()
        val currentMissileTurnAcceleration = applyBonus(
            get { engine?.turnAcceleration }.usable(),
            get { weaponStatsObject?.missileTurnAccelerationBonus },
        )

        // List order is the display order. The first DPS row is labelled plain DPS only for
        // continuous beams and per-cycle DPS otherwise. Op cost, flux, cooldown, reload time and
        // spread (except decay) count as better when lower.
        val currentRows = listOf(
            comparison("details.currentOp", currentOp, baseOp, DetailQuality.DERIVED, BenefitDirection.LOWER),
            comparison("details.currentRange", currentRange, baseRange, DetailQuality.EXACT, BenefitDirection.HIGHER),
            comparison("details.currentDamage", currentDamage, baseDamagePerHit, derivedQuality, BenefitDirection.HIGHER),
            comparison(
                if (semantics.delivery == WeaponDelivery.CONTINUOUS_BEAM) "details.currentDps" else "details.currentCycleDps",
                currentDps, baseDps,
                derivedQuality, BenefitDirection.HIGHER, ChangeDisplay.PERCENT),
            comparison("details.currentSustainedDps", currentSustainedDps, baseSustainedDps,
                derivedQuality, BenefitDirection.HIGHER, ChangeDisplay.PERCENT),
            comparison("details.currentBurstDamage", currentBurstDamage, baseBurstDamage, derivedQuality, BenefitDirection.HIGHER),
            comparison("details.currentBurstDps", currentBurstDps, baseBurstDps,
                derivedQuality, BenefitDirection.HIGHER, ChangeDisplay.PERCENT),
            comparison("details.currentBurstRate", currentBurstRate, baseBurstRate,
                derivedQuality, BenefitDirection.HIGHER, ChangeDisplay.PERCENT),
            comparison("details.currentAverageRate", currentAverageRate, baseAverageRate,
                derivedQuality, BenefitDirection.HIGHER, ChangeDisplay.PERCENT),
            comparison("details.currentTotalAmmoDamage", currentTotalAmmoDamage, baseTotalAmmoDamage,
                derivedQuality, BenefitDirection.HIGHER),
            comparison("details.currentFluxCost", currentFluxCost, baseFluxCost, DetailQuality.EXACT, BenefitDirection.LOWER),
            comparison("details.currentFluxSecond", currentFluxSecond, baseFluxSecond,
                derivedQuality, BenefitDirection.LOWER, ChangeDisplay.PERCENT),
            comparison("details.currentSustainedFluxSecond", currentSustainedFluxSecond, baseSustainedFluxSecond,
                derivedQuality, BenefitDirection.LOWER, ChangeDisplay.PERCENT),
            comparison("details.currentFluxDamage", currentFluxPerDamage, baseFluxPerDamage,
                derivedQuality, BenefitDirection.LOWER, ChangeDisplay.PERCENT),
            comparison("details.currentCooldown", currentCycle, baseCycle,
                derivedQuality, BenefitDirection.LOWER, ChangeDisplay.PERCENT),
            comparison("details.currentAmmo", currentAmmo, baseAmmo),
            comparison("details.currentAmmoRate", currentAmmoRate, baseAmmoRate,
                DetailQuality.EXACT, BenefitDirection.HIGHER, ChangeDisplay.PERCENT),
            comparison("details.currentReloadSize", currentReloadSize, baseReloadSize,
                DetailQuality.EXACT, BenefitDirection.HIGHER),
            comparison("details.currentReloadTime", currentReloadTime, baseReloadTime,
                derivedQuality, BenefitDirection.LOWER, ChangeDisplay.PERCENT),
            comparison("details.currentWeaponHealth", currentHealth, baseHealth,
                derivedQuality, BenefitDirection.HIGHER),
            comparison("details.currentTurnRate", currentTurnRate, baseTurnRate,
                derivedQuality, BenefitDirection.HIGHER, ChangeDisplay.PERCENT),
            comparison("details.currentMinSpread", currentMinRecoil, baseMinRecoil,
                derivedQuality, BenefitDirection.LOWER),
            comparison("details.currentMaxSpread", currentMaxRecoil, baseMaxRecoil,
                derivedQuality, BenefitDirection.LOWER),
            comparison("details.currentSpreadPerShot", currentRecoilPerShot, baseRecoilPerShot,
                derivedQuality, BenefitDirection.LOWER),
            comparison("details.currentSpreadDecay", currentRecoilDecay, baseRecoilDecay,
                derivedQuality, BenefitDirection.HIGHER),
            comparison("details.currentProjectileSpeed", currentProjectileSpeed, baseProjectileSpeed,
                derivedQuality, BenefitDirection.HIGHER),
            comparison("details.currentAutofireAccuracy", currentAutofire, baseAutofire,
                derivedQuality, BenefitDirection.HIGHER),
            comparison("details.currentMissileHealth", currentMissileHealth, baseMissileHealth,
                derivedQuality, BenefitDirection.HIGHER),
            comparison("details.currentMissileLaunchSpeed", currentMissileLaunchSpeed, baseMissileLaunchSpeed,
                derivedQuality, BenefitDirection.HIGHER),
            comparison("details.currentMissileSpeed", currentMissileSpeed, baseMissileSpeed,
                derivedQuality, BenefitDirection.HIGHER),
            comparison("details.currentMissileAcceleration", currentMissileAcceleration, baseMissileAcceleration,
                derivedQuality, BenefitDirection.HIGHER),
            comparison("details.currentMissileDeceleration", currentMissileDeceleration, baseMissileDeceleration,
                derivedQuality, BenefitDirection.HIGHER),
            comparison("details.currentMissileTurnRate", currentMissileTurnRate, baseMissileTurnRate,
                derivedQuality, BenefitDirection.HIGHER),
            comparison("details.currentMissileTurnAcceleration", currentMissileTurnAcceleration,
                baseMissileTurnAcceleration, derivedQuality, BenefitDirection.HIGHER),
        )
        // Filtering runs after every row is built, so removing a row from the list is enough to
        // hide it; no other check is needed.
        return WeaponDetailSection("details.currentShip", currentRows.filterNot { it.quality == DetailQuality.UNAVAILABLE })
    }

    /**
     * Returns null only when no spec cost is given or the dynamic mod gives a non-finite value.
     * Without a ship, the spec cost comes back unchanged.
     */
    private fun currentOrdnancePointCost(weapon: WeaponAPI, spec: WeaponSpecAPI, specOp: Float?): Float? {
        if (specOp == null) return null
        val stats = runCatching { weapon.ship?.mutableStats }.getOrNull() ?: return specOp
        val type = runCatching { weapon.type }.getOrNull()
        val size = runCatching { weapon.size }.getOrNull()
        val key = opModifierKey(type, size)
        // If type and size yield no key, or the mod lookup throws, the cost stays at the spec
        // value.
        val statCost = key?.let { runCatching { stats.dynamic.getMod(it).computeEffective(specOp) }.getOrNull() } ?: specOp
        if (!statCost.isFinite()) return null
        val listeners = runCatching { stats.getListeners(WeaponOPCostModifier::class.java)?.toList().orEmpty() }.getOrDefault(emptyList())
        // Rounded before the listeners because they take and return whole numbers, so 7.6 becomes
        // 8.
        var cost = statCost.roundToInt()
        // Listeners are chained, each receiving the previous result. A listener that throws leaves
        // the cost as it was.
        listeners.forEach { listener ->
            cost = runCatching { listener.getWeaponOPCost(stats, spec, cost) }.getOrNull() ?: cost
        }
        // Negative totals are clamped to zero.
        return cost.coerceAtLeast(0).toFloat()
    }

    /**
     * Returns null for any type other than ballistic, energy or missile, and for any size other
     * than small, medium or large, so the cost skips the dynamic mod.
     */
    private fun opModifierKey(type: WeaponAPI.WeaponType?, size: WeaponAPI.WeaponSize?): String? {
        return when (type) {
            WeaponAPI.WeaponType.BALLISTIC -> when (size) {
                WeaponAPI.WeaponSize.SMALL -> "small_ballistic_mod"
                WeaponAPI.WeaponSize.MEDIUM -> "medium_ballistic_mod"
                WeaponAPI.WeaponSize.LARGE -> "large_ballistic_mod"
                else -> null
            }
            WeaponAPI.WeaponType.ENERGY -> when (size) {
                WeaponAPI.WeaponSize.SMALL -> "small_energy_mod"
                WeaponAPI.WeaponSize.MEDIUM -> "medium_energy_mod"
                WeaponAPI.WeaponSize.LARGE -> "large_energy_mod"
                else -> null
            }
            WeaponAPI.WeaponType.MISSILE -> when (size) {
                WeaponAPI.WeaponSize.SMALL -> "small_missile_mod"
                WeaponAPI.WeaponSize.MEDIUM -> "medium_missile_mod"
                WeaponAPI.WeaponSize.LARGE -> "large_missile_mod"
                else -> null
            }
            else -> null
        }
    }

    /**
     * A missing ship gives 1. An exception, or a zero, negative or non-finite result, gives null.
     */
    private fun rateMultiplier(weapon: WeaponAPI): Float? {
        return runCatching {
            val stats = weapon.ship?.mutableStats ?: return@runCatching 1f
            when (weapon.type) {
                WeaponAPI.WeaponType.BALLISTIC -> stats.ballisticRoFMult?.modifiedValue ?: 1f
                WeaponAPI.WeaponType.ENERGY -> stats.energyRoFMult?.modifiedValue ?: 1f
                WeaponAPI.WeaponType.MISSILE -> stats.missileRoFMult?.modifiedValue ?: 1f
                else -> 1f
            }
        }.getOrNull()
            ?.takeIf { it.isFinite() && it > 0f }
    }

    private fun modifiedDamage(weapon: WeaponAPI, baseDamage: Float?): Float? {
        return runCatching {
            val base = baseDamage?.takeIf { it.isFinite() && it >= 0f } ?: return@runCatching null
            val stats = weapon.ship?.mutableStats ?: return@runCatching null
            // A beam collects both the beam multiplier and its type's multiplier, so bonuses from
            // both stack.
            val damageStats = buildList<MutableStat> {
                if (weapon.isBeam) add(stats.beamWeaponDamageMult)
                when (weapon.type) {
                    WeaponAPI.WeaponType.BALLISTIC -> stats.ballisticWeaponDamageMult
                    WeaponAPI.WeaponType.ENERGY -> stats.energyWeaponDamageMult
                    WeaponAPI.WeaponType.MISSILE -> stats.missileWeaponDamageMult
                    else -> null
                }?.let { add(it) }
            }
            // Flat and percent bonuses are summed across the stats, while multipliers are
            // multiplied. For example, base 100 with percents 20 and 10, flat 5, and mults 1.1 and
            // 1.0 gives (100+30+5)*1.1 = 148.5.
            val flat = damageStats.sumOf { it.flatMod.toDouble() }.toFloat()
            val percent = damageStats.sumOf { it.percentMod.toDouble() }.toFloat()
            val mult = damageStats.fold(1f) { acc, stat -> acc * stat.mult }
            (base + base * percent / 100f + flat) * mult
        }.getOrNull()
            ?.takeIf { it.isFinite() && it >= 0f }
    }

    private fun effectiveRateMultiplier(
        weapon: WeaponAPI,
        semantics: WeaponSemantics,
        dynamicRateMult: Float?,
        burstDuration: Float?,
        chargeTime: Float?,
    ): Float? {
        val rate = dynamicRateMult ?: return null
        // Continuous beams ignore the rate and get 1. Every non-beam delivery gets the raw rate.
        if (semantics.delivery == WeaponDelivery.CONTINUOUS_BEAM) return 1f
        if (semantics.delivery != WeaponDelivery.BURST_BEAM) return rate

        // For burst beams the rate only shortens the cooldown part of the firing cycle.
        val burst = burstDuration ?: return rate
        val charge = chargeTime ?: 0f
        val base = runCatching { weapon.cooldown }.getOrNull()?.takeIf { it.isFinite() && it >= 0f } ?: return rate
        // Example: burst 2, charge 0.5, cooldown 1.5, rate 2. The base cycle is 4, the modified
        // cycle is 2+0.5+0.75 = 3.25, and the result is about 1.23.
        val baseCycle = burst + charge + base
        val modifiedCycle = burst + charge + base / rate
        if (baseCycle <= 0f || modifiedCycle <= 0f) return rate
        return runCatching { baseCycle / modifiedCycle }.getOrNull()?.takeIf { it.isFinite() && it >= 0f } ?: rate
    }

    /**
     * Uses the same fallbacks as rateMultiplier: 1 without a ship, null on failure or a
     * non-positive value.
     */
    private fun ammoRegenMultiplier(weapon: WeaponAPI): Float? {
        return runCatching {
            val stats = weapon.ship?.mutableStats ?: return@runCatching 1f
            when (weapon.type) {
                WeaponAPI.WeaponType.BALLISTIC -> stats.ballisticAmmoRegenMult?.modifiedValue ?: 1f
                WeaponAPI.WeaponType.ENERGY -> stats.energyAmmoRegenMult?.modifiedValue ?: 1f
                WeaponAPI.WeaponType.MISSILE -> stats.missileAmmoRegenMult?.modifiedValue ?: 1f
                else -> 1f
            }
        }.getOrNull()
            ?.takeIf { it.isFinite() && it > 0f }
    }

    /**
     * Unlike the multipliers, a missing ship or an unhandled type yields null rather than a
     * neutral value.
     */
    private fun modifiedRange(weapon: WeaponAPI, baseRange: Float?): Float? {
        return runCatching {
            val base = baseRange ?: return@runCatching null
            val stats = weapon.ship?.mutableStats ?: return@runCatching null
            val bonus = when (weapon.type) {
                WeaponAPI.WeaponType.BALLISTIC -> stats.ballisticWeaponRangeBonus
                WeaponAPI.WeaponType.ENERGY -> stats.energyWeaponRangeBonus
                WeaponAPI.WeaponType.MISSILE -> stats.missileWeaponRangeBonus
                else -> null
            } ?: return@runCatching null
            bonus.computeEffective(base)
        }.getOrNull()
            ?.takeIf { it.isFinite() && it >= 0f }
    }

    private fun classify(
        projectile: Any?,
        beam: Boolean,
        burstBeam: Boolean,
        burstSize: Int?,
        interruptible: Boolean,
        usesAmmo: Boolean,
        maxAmmo: Int?,
        ammoRate: Float?,
        fluxSecond: Float?,
    ): WeaponSemantics {
        // Order sets precedence here. A weapon flagged as both beam and burst beam becomes
        // BURST_BEAM, and the missile check must come before the generic non-null check because a
        // missile spec is also non-null.
        val delivery = when {
            burstBeam -> WeaponDelivery.BURST_BEAM
            beam -> WeaponDelivery.CONTINUOUS_BEAM
            projectile is MissileSpecAPI -> WeaponDelivery.MISSILE
            projectile != null -> WeaponDelivery.PROJECTILE
            else -> WeaponDelivery.UNKNOWN
        }

        // A null burst size counts as 0, so it is SINGLE. A burst beam is never SINGLE, even at
        // size 1, and the interruptible flag only matters once the weapon fires in bursts.
        val firing = when {
            (burstSize ?: 0) <= 1 && !burstBeam -> WeaponFiring.SINGLE
            interruptible -> WeaponFiring.INTERRUPTIBLE_BURST
            else -> WeaponFiring.BURST
        }

        val ammo = when {
            !usesAmmo -> WeaponAmmo.UNLIMITED
            // A positive max ammo with a known rate gives REGENERATING when the rate is above 0
            // and FINITE at 0 or below. A null or non-positive max, or a null rate, falls through
            // to INVALID.
            maxAmmo != null && maxAmmo > 0 && ammoRate != null -> {
                if (ammoRate > 0f) WeaponAmmo.REGENERATING else WeaponAmmo.FINITE
            }
            else -> WeaponAmmo.INVALID
        }

        // A zero cost is ZERO_FLUX whatever the delivery. A continuous beam is PER_SECOND even
        // when its firing is a burst, because its check comes before the burst check.
        val flux = when {
            fluxSecond == null -> WeaponFlux.UNKNOWN
            fluxSecond == 0f -> WeaponFlux.ZERO_FLUX
            delivery == WeaponDelivery.CONTINUOUS_BEAM -> WeaponFlux.PER_SECOND
            delivery == WeaponDelivery.BURST_BEAM || firing != WeaponFiring.SINGLE -> WeaponFlux.PER_BURST
            else -> WeaponFlux.PER_SHOT
        }

        return WeaponSemantics(delivery, firing, ammo, flux)
    }

    /**
     * Every row is tagged EXACT with no note. A stat that cannot be read, for example when the
     * hull or engine spec is null, reaches row as null, and row decides how to show it.
     */
    private fun missileSection(
        spec: MissileSpecAPI,
        row: (String, Any?, DetailQuality, String?) -> WeaponDetailRow,
    ): WeaponDetailSection {
        // Reads a value, dropping it if reading fails or it is not a finite non-negative number.
        fun safe(read: () -> Float?): Float? =
            runCatching(read).getOrNull()?.takeIf { it.isFinite() && it >= 0f }

        return WeaponDetailSection(
            "details.missile",
            listOf(
                row("details.missileImpact", safe { spec.impactStrength }, DetailQuality.EXACT, null),
                row("details.missileLaunchSpeed", safe { spec.launchSpeed }, DetailQuality.EXACT, null),
                row("details.missileArming", safe { spec.armingTime }, DetailQuality.EXACT, null),
                row("details.missileFlight", safe { spec.maxFlightTime }, DetailQuality.EXACT, null),
                row("details.missileExplosion", safe { spec.explosionRadius }, DetailQuality.EXACT, null),
                row("details.missileHealth", safe { spec.hullSpec?.hitpoints }, DetailQuality.EXACT, null),
                row("details.missileSpeed", safe { spec.hullSpec?.engineSpec?.maxSpeed }, DetailQuality.EXACT, null),
                row("details.missileAcceleration", safe { spec.hullSpec?.engineSpec?.acceleration }, DetailQuality.EXACT, null),
                row("details.missileDeceleration", safe { spec.hullSpec?.engineSpec?.deceleration }, DetailQuality.EXACT, null),
                row("details.missileTurnRate", safe { spec.hullSpec?.engineSpec?.maxTurnRate }, DetailQuality.EXACT, null),
                row("details.missileTurnAcceleration", safe { spec.hullSpec?.engineSpec?.turnAcceleration }, DetailQuality.EXACT, null),
            ),
        )
    }

    /**
     * A null base stays null, and a null bonus returns the base unchanged. Any negative,
     * non-finite or failed result becomes null.
     */
    private fun applyBonus(base: Float?, bonus: StatBonus?): Float? =
        base?.let { value ->
            runCatching { bonus?.computeEffective(value) ?: value }.getOrNull()
                ?.takeIf { it.isFinite() && it >= 0f }
        }

    /**
     * Treats the bonus as linear by probing it at 0 and 1 to get its offset and slope, then solves
     * for the input. For example, if it gives 10 at 0 and 11.5 at 1, a current of 40 inverts to
     * (40 - 10) / 1.5 = 20. A zero or negative slope gives null.
     */
    private fun invertBonus(current: Float?, bonus: StatBonus?): Float? {
        if (current == null || bonus == null) {
            return current
        }

        return runCatching {
            val base = bonus.computeEffective(0f)
            val multiplier = bonus.computeEffective(1f) - base
            if (!multiplier.isFinite() || multiplier <= 0f) {
                null
            } else {
                (current - base) / multiplier
            }
        }.getOrNull()?.takeIf { it.isFinite() && it >= 0f }
    }

    /**
     * Any null, non-finite or negative factor makes the result null, and this check is what leaves
     * every factor non-null in the fold. With no factors the base itself is returned, and
     * multiply(10, 1.5, 2) gives 30.
     */
    private fun multiply(base: Float?, vararg factors: Float?): Float? {
        if (base == null || factors.any { it == null || !it.isFinite() || it < 0f }) {
            return null
        }

        return base.let { value -> factors.fold(value) { accumulator, factor -> accumulator * factor!! } }
            .takeIf { it.isFinite() && it >= 0f }
    }

    /**
     * Adding 0.3 to 0.9 with bounds 0 to 1 gives 1. min must not exceed max, or coerceIn throws.
     */
    private fun addAndClamp(base: Float?, addition: Float?, min: Float, max: Float): Float? {
        if (base == null || addition == null || !addition.isFinite()) {
            return null
        }

        return (base + addition).coerceIn(min, max).takeIf { it.isFinite() }
    }

    /**
     * Matching is exact and case-sensitive, and any name not listed yields null rather than a key.
     */
    private fun behaviorKey(name: String): String? =
        when (name) {
            "AUTOZOOM" -> "details.ai.autozoom"
            "STRIKE" -> "details.ai.strike"
            "SYSTEM" -> "details.ai.system"
            "MISSILE_SPREAD" -> "details.ai.missileSpread"
            "DO_NOT_CONSERVE" -> "details.ai.noConserve"
            "IMPORTANT" -> "details.ai.important"
            "CONSERVE_FOR_ANTI_ARMOR" -> "details.ai.conserveArmor"
            "NO_MANUAL_FIRE" -> "details.ai.noManualFire"
            "EXTRA_RANGE_ON_FIGHTER" -> "details.ai.extraFighterRange"
            "FIRE_WHEN_INEFFICIENT" -> "details.ai.fireInefficient"
            "IGNORES_FLARES" -> "details.ai.ignoresFlares"
            "DO_NOT_AIM" -> "details.ai.noAim"
            "SHOW_IN_CODEX" -> "details.ai.showInCodex"
            "RESET_BARREL_INDEX_ON_BURST" -> "details.ai.resetBarrel"
            "CONSERVE_1" -> "details.ai.conserve1"
            "CONSERVE_2" -> "details.ai.conserve2"
            "CONSERVE_3" -> "details.ai.conserve3"
            "CONSERVE_4" -> "details.ai.conserve4"
            "CONSERVE_5" -> "details.ai.conserve5"
            "HEATSEEKER" -> "details.ai.heatseeker"
            "CONSERVE_ALL" -> "details.ai.conserveAll"
            "PD" -> "details.ai.pd"
            "BOMB" -> "details.ai.bomb"
            "PD_ALSO" -> "details.ai.pdAlso"
            "PD_ONLY" -> "details.ai.pdOnly"
            "GUIDED_POOR" -> "details.ai.guidedPoor"
            "RANGE_FROM_TARGETING_OVAL" -> "details.ai.rangeFromTargetingOval"
            "GROUP_LINKED" -> "details.ai.groupLinked"
            "ANTI_FTR" -> "details.ai.antiFighter"
            "DIRECT_AIM" -> "details.ai.directAim"
            "GROUP_ALTERNATING" -> "details.ai.groupAlternating"
            "USE_VS_FRIGATES" -> "details.ai.useVsFrigates"
            "DANGEROUS" -> "details.ai.dangerous"
            "USE_LESS_VS_SHIELDS" -> "details.ai.lessVsShields"
            "NO_TURN_RATE_BOOST_WHEN_IDLE" -> "details.ai.noIdleTurnBoost"
            "RANGE_FROM_SHIP_RADIUS" -> "details.ai.rangeFromShipRadius"
            else -> null
        }

    /**
     * Unlike the other two lookups, this one throws IllegalStateException for any constant not
     * listed, including constants of other enum classes.
     */
    private fun enumKey(value: Enum<*>): String =
        when (value) {
            WeaponDelivery.PROJECTILE -> "details.delivery.projectile"
            WeaponDelivery.CONTINUOUS_BEAM -> "details.delivery.continuous_beam"
            WeaponDelivery.BURST_BEAM -> "details.delivery.burst_beam"
            WeaponDelivery.MISSILE -> "details.delivery.missile"
            WeaponDelivery.UNKNOWN -> "details.delivery.unknown"
            WeaponFiring.SINGLE -> "details.firing.single"
            WeaponFiring.BURST -> "details.firing.burst"
            WeaponFiring.INTERRUPTIBLE_BURST -> "details.firing.interruptible_burst"
            WeaponAmmo.UNLIMITED -> "details.ammoMode.unlimited"
            WeaponAmmo.FINITE -> "details.ammoMode.finite"
            WeaponAmmo.REGENERATING -> "details.ammoMode.regenerating"
            WeaponAmmo.INVALID -> "details.ammoMode.invalid"
            WeaponFlux.ZERO_FLUX -> "details.flux.zero_flux"
            WeaponFlux.PER_SHOT -> "details.flux.per_shot"
            WeaponFlux.PER_BURST -> "details.flux.per_burst"
            WeaponFlux.PER_SECOND -> "details.flux.per_second"
            WeaponFlux.UNKNOWN -> "details.flux.unknown"
            else -> error("Unsupported weapon semantic: $value")
        }

    /**
     * Group and value are joined with a dot before matching, so "size" and "LARGE" become
     * "size.LARGE" and give "details.size.large"; any other pairing gives null.
     */
    private fun displayKey(
        group: String,
        value: String,
    ): String? =
        when ("$group.$value") {
            "damage.KINETIC" -> "details.damage.kinetic"
            "damage.HIGH_EXPLOSIVE" -> "details.damage.high_explosive"
            "damage.ENERGY" -> "details.damage.energy"
            "damage.FRAGMENTATION" -> "details.damage.fragmentation"
            "damage.OTHER" -> "details.damage.other"
            "mount.BALLISTIC" -> "details.mount.ballistic"
            "mount.ENERGY" -> "details.mount.energy"
            "mount.MISSILE" -> "details.mount.missile"
            "mount.HYBRID" -> "details.mount.hybrid"
            "mount.UNIVERSAL" -> "details.mount.universal"
            "mount.COMPOSITE" -> "details.mount.composite"
            "mount.SYNERGY" -> "details.mount.synergy"
            "mount.LAUNCH_BAY" -> "details.mount.launch_bay"
            "mount.BUILT_IN" -> "details.mount.built_in"
            "mount.SYSTEM" -> "details.mount.system"
            "mount.STATION_MODULE" -> "details.mount.station_module"
            "mount.DECORATIVE" -> "details.mount.decorative"
            "size.SMALL" -> "details.size.small"
            "size.MEDIUM" -> "details.size.medium"
            "size.LARGE" -> "details.size.large"
            else -> null
        }

    // The safe* and derive helpers yield null when the block throws or its result is unusable
    // (non-finite or negative numbers, blank text).
    private fun safeFloat(block: () -> Float?): Float? =
        runCatching(block).getOrNull()?.takeIf { it.isFinite() && it >= 0f }

    /**
     * Zero passes this filter, while derive treats a zero input as missing.
     */
    private fun safeInt(block: () -> Int?): Int? = runCatching(block).getOrNull()?.takeIf { it >= 0 }

    private fun safeText(block: () -> String?): String? = runCatching(block).getOrNull()?.takeIf { it.isNotBlank() }

    private fun derive(
        a: Float?,
        b: Float?,
        block: (Float, Float) -> Float,
    ): Float? {
        // Zero or negative inputs return null before the block runs, so a ratio with a zero
        // divisor never divides.
        if (a == null || b == null || a <= 0f || b <= 0f) return null
        // An exception thrown by the block, or a result that is infinite, NaN or negative, also
        // becomes null.
        return runCatching { block(a, b) }.getOrNull()?.takeIf { it.isFinite() && it >= 0f }
    }

    private fun derive(
        a: Float?,
        b: Float?,
        c: Float?,
        block: (Float, Float, Float) -> Float,
    ): Float? {
        // Applies the same guard as the two-input form to all three inputs.
        if (a == null || b == null || c == null || a <= 0f || b <= 0f || c <= 0f) return null
        return runCatching { block(a, b, c) }.getOrNull()?.takeIf { it.isFinite() && it >= 0f }
    }

    // Whole values print without decimals, others with two.
    private fun number(value: Float): String =
        if (abs(value - value.toInt()) < 0.005f) {
            value.toInt().toString()
        } else {
            // Locale.ROOT keeps the decimal separator a dot whatever the default locale is.
            String.format(Locale.ROOT, "%.2f", value)
        }

    /**
     * Float and Double values go through number, and anything else uses toString, so an Int 5
     * becomes "5". A null value always gives "—" with UNAVAILABLE, whatever quality was passed.
     */
    internal fun row(
        key: String,
        value: Any?,
        quality: DetailQuality = DetailQuality.EXACT,
        valueKey: String? = null,
    ): WeaponDetailRow =
        WeaponDetailRow(
            key,
            value?.let { if (it is Float) number(it) else if (it is Double) number(it.toFloat()) else it.toString() }
                ?: "—",
            if (value == null) DetailQuality.UNAVAILABLE else quality,
            valueKey,
        )

    /**
     * The value is an empty but non-null string, so the row keeps EXACT quality with empty text
     * even when valueKey is null.
     */
    private fun semanticRow(
        key: String,
        valueKey: String?,
    ): WeaponDetailRow = row(key, "", valueKey = valueKey)

    /**
     * The raw value stays as the row text and the key is looked up beside it. A null value gives
     * "—", UNAVAILABLE and no key.
     */
    private fun enumRow(
        key: String,
        value: String?,
        group: String,
    ): WeaponDetailRow = row(key, value, valueKey = value?.let { displayKey(group, it) })

    /**
     * For example, 12 and 4 give 3. A zero or negative operand gives null.
     */
    private fun ratio(
        a: Float?,
        b: Float?,
    ): Float? = derive(a, b) { left, right -> left / right }

    /**
     * A rate of 4 gives a period of 0.25. Null, zero or negative rates give null, and the finite
     * check drops rates so small that the reciprocal overflows.
     */
    private fun period(rate: Float?): Float? =
        rate?.takeIf { it > 0f }?.let { 1f / it }?.takeIf { it.isFinite() }

    private fun comparison(
        key: String,
        current: Float?,
        base: Float?,
        quality: DetailQuality,
        benefit: BenefitDirection,
        display: ChangeDisplay = ChangeDisplay.ABSOLUTE,
    ): WeaponDetailRow =
        if (current == null) {
            // Without a current value the base is ignored and no change is reported.
            WeaponDetailRow(key, "—", DetailQuality.UNAVAILABLE)
        } else {
            // Current 12 against base 10 gives 0.2. A zero or negative base leaves the ratio null,
            // but the difference below is still computed.
            val ratio = base?.takeIf { it > 0f }?.let { current / it - 1f }
            // The ratio and the absolute difference are each set to null when not finite.
            WeaponDetailRow(
                key,
                number(current),
                quality,
                null,
                base?.let(::number),
                ratio?.takeIf { it.isFinite() },
                base?.let { current - it }?.takeIf { it.isFinite() },
                display,
                benefit,
            )
        }

    /**
     * Both values are widened to Float, and the row is always EXACT, NEUTRAL and ABSOLUTE. Current
     * 3 against base 2 gives "3", "2", a ratio of 0.5 and a difference of 1.
     */
    private fun comparison(
        key: String,
        current: Int?,
        base: Int?,
    ): WeaponDetailRow =
        comparison(
            key,
            current?.toFloat(),
            base?.toFloat(),
            DetailQuality.EXACT,
            BenefitDirection.NEUTRAL,
        )
}
