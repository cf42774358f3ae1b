/*
 * Turns weapon data into localization keys and formatted display rows. Three lookups translate AI
 * hint names, weapon enum constants, and group/value pairs into keys. The safe and derive helpers
 * guard raw reads and computed numbers, turning failures into null. extractRow then renders any
 * value as text and marks a null as unavailable. The comparison helpers extend that row with a
 * base value, a relative change and a difference.
 */
package calvavo

import java.util.Locale
import kotlin.math.abs

object WeaponDetailExtractor {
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
    internal fun extractRow(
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
    private fun extractSemanticRow(
        key: String,
        valueKey: String?,
    ): WeaponDetailRow = extractRow(key, "", valueKey = valueKey)

    /**
     * The raw value stays as the row text and the key is looked up beside it. A null value gives
     * "—", UNAVAILABLE and no key.
     */
    private fun extractEnumRow(
        key: String,
        value: String?,
        group: String,
    ): WeaponDetailRow = extractRow(key, value, valueKey = value?.let { displayKey(group, it) })

    /**
     * For example, 12 and 4 give 3. A zero or negative operand gives null.
     */
    private fun extractRatio(
        a: Float?,
        b: Float?,
    ): Float? = derive(a, b) { left, right -> left / right }

    /**
     * A rate of 4 gives a period of 0.25. Null, zero or negative rates give null, and the finite
     * check drops rates so small that the reciprocal overflows.
     */
    private fun extractPeriod(rate: Float?): Float? =
        rate?.takeIf { it > 0f }?.let { 1f / it }?.takeIf { it.isFinite() }

    private fun liveSectionComparison(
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
    private fun liveSectionIntComparison(
        key: String,
        current: Int?,
        base: Int?,
    ): WeaponDetailRow =
        liveSectionComparison(
            key,
            current?.toFloat(),
            base?.toFloat(),
            DetailQuality.EXACT,
            BenefitDirection.NEUTRAL,
        )
}
