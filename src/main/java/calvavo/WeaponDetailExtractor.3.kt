/*
 * Works out a weapon's figures after the modifiers of the ship it is mounted on: ordnance point
 * cost, fire rate, damage, range and ammo regeneration. Each helper reads the ship's mutable stats
 * inside runCatching. When the weapon has no ship, a lookup throws, or the result is not finite or
 * out of range, it returns null or a neutral value. Cost applies a dynamic stat mod chosen by
 * weapon type and size, then passes the rounded value through each registered cost listener in
 * turn. The burst-beam rate is derived from the raw rate multiplier by comparing firing cycles.
 */
package calvavo

import com.fs.starfarer.api.combat.MutableStat
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.combat.listeners.WeaponOPCostModifier
import com.fs.starfarer.api.loading.WeaponSpecAPI
import kotlin.math.roundToInt

/**
 * Helpers that compute ordnance point cost, rate, damage, range and ammo regeneration
 * multipliers for a weapon.
 */
object WeaponDetailExtractor {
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
            val stats2 = buildList<MutableStat> {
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
            val flat = stats2.sumOf { it.flatMod.toDouble() }.toFloat()
            val percent = stats2.sumOf { it.percentMod.toDouble() }.toFloat()
            val mult = stats2.fold(1f) { acc, stat -> acc * stat.mult }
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
}
