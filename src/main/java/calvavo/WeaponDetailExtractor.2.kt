/*
 * Builds the "current ship" detail section for a mounted weapon by setting live values from the
 * weapon instance, its missile spec and the ship's mutable stats beside base values supplied by
 * the caller. Every live read goes through a local guard that turns exceptions into null. The
 * reads feed a few ratios (damage, rate, flux and ammo regeneration), and those ratios scale the
 * base DPS, flux and cycle figures. Each result becomes a comparison row in a fixed order. Rows
 * whose quality ends up UNAVAILABLE are dropped before the section is returned.
 */
package calvavo

import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.MissileSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI

/**
 * Singleton object, so missileStatLogState below is one map shared by every call for as long as
 * the object lives.
 */
object WeaponDetailExtractor {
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
}
