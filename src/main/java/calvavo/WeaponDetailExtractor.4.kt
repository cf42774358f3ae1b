/*
 * Turns raw weapon attributes into four category tags and gathers missile stats into labelled
 * rows, using small helpers that work on nullable floats. The helpers return null when an input is
 * missing, a bonus call fails or a result is not finite, so a null fed into one of them carries
 * through any chain of them. The object holds no state, so its functions can be called in any
 * order.
 */
package calvavo

import com.fs.starfarer.api.combat.StatBonus
import com.fs.starfarer.api.loading.MissileSpecAPI

// Weapon classification, the missile detail section builder, and the
// helpers that apply, invert, multiply and clamp stat values.
object WeaponDetailExtractor {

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

}
