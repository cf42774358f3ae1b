/*
 * Builds the refit screen's stats page for a ship. Every row compares the ship's current value,
 * read from its mutable stats (hull mods, skills and built-ins applied), with the hull spec's base
 * value. As in WingDetailExtractor, every engine accessor is wrapped in runCatching, and a row
 * whose current or base value is missing, negative or non-finite is dropped.
 */
package calvavo

import com.fs.starfarer.api.combat.ShipAPI
import java.util.Locale
import kotlin.math.abs

object HullDetailExtractor {
    fun extract(ship: ShipAPI): HullDetailSnapshot {
        val hull = runCatching { ship.hullSpec }.getOrNull()
        val stats = runCatching { ship.mutableStats }.getOrNull()

        // ---------------------------------------------------------------- metadata: hull size, designation, design, mod
        val hullSizeKey = runCatching { hull?.hullSize?.name }.getOrNull()?.let { name ->
            when (name) {
                "FRIGATE" -> "hull.details.hullSize.frigate"
                "DESTROYER" -> "hull.details.hullSize.destroyer"
                "CRUISER" -> "hull.details.hullSize.cruiser"
                "CAPITAL_SHIP" -> "hull.details.hullSize.capital_ship"
                else -> null
            }
        }
        // Blank or unreadable entries are left out; the page joins the rest with " · ".
        val metadata = listOfNotNull(
            hullSizeKey?.let { I18n.text(it) },
            runCatching { hull?.designation?.trim() }.getOrNull()?.ifBlank { null },
            runCatching { hull?.manufacturer?.trim() }.getOrNull()?.ifBlank { null },
            runCatching { hull?.sourceMod?.name }.getOrNull()?.ifBlank { null }?.let { primaryModName(it) },
        )

        // ---------------------------------------------------------------- sections
        val durability = listOfNotNull(
            compare("hull.details.hitpoints", { hull?.hitpoints }, { stats?.hullBonus?.computeEffective(it) }),
            compare("hull.details.armor", { hull?.armorRating }, { stats?.armorBonus?.computeEffective(it) }),
        )
        val flux = listOfNotNull(
            compare("hull.details.fluxCapacity", { hull?.fluxCapacity }, { stats?.fluxCapacity?.modifiedValue }),
            compare("hull.details.fluxDissipation", { hull?.fluxDissipation }, { stats?.fluxDissipation?.modifiedValue }),
        )
        val engine = runCatching { hull?.engineSpec }.getOrNull()
        val mobility = listOfNotNull(
            compare("hull.details.maxSpeed", { engine?.maxSpeed }, { stats?.maxSpeed?.modifiedValue }),
            compare("hull.details.acceleration", { engine?.acceleration }, { stats?.acceleration?.modifiedValue }),
            compare("hull.details.deceleration", { engine?.deceleration }, { stats?.deceleration?.modifiedValue }),
            compare("hull.details.turnRate", { engine?.maxTurnRate }, { stats?.maxTurnRate?.modifiedValue }),
            compare("hull.details.turnAcceleration", { engine?.turnAcceleration }, { stats?.turnAcceleration?.modifiedValue }),
        )
        // No readable shield spec gives no shield or phase section; a phase hull reads its cloak
        // costs instead of arc and efficiency.
        val shield = runCatching { hull?.shieldSpec }.getOrNull()
        val isPhase = runCatching { hull?.isPhase == true }.getOrDefault(false)
        val defense = shield?.let { s ->
            if (isPhase) {
                HullDetailSection("hull.details.section.phase", listOfNotNull(
                    compare("hull.details.phaseCost", { s.phaseCost }, { stats?.phaseCloakActivationCostBonus?.computeEffective(it) }, ChangeDisplay.PERCENT, BenefitDirection.LOWER),
                    compare("hull.details.phaseUpkeep", { s.phaseUpkeep }, { stats?.phaseCloakUpkeepCostBonus?.computeEffective(it) }, ChangeDisplay.PERCENT, BenefitDirection.LOWER),
                ))
            } else {
                HullDetailSection("hull.details.section.shield", listOfNotNull(
                    compare("hull.details.shieldArc", { s.arc }, { stats?.shieldArcBonus?.computeEffective(it) }),
                    compare("hull.details.shieldEfficiency", { s.fluxPerDamageAbsorbed }, { base -> stats?.shieldDamageTakenMult?.modifiedValue?.times(base) }, ChangeDisplay.PERCENT, BenefitDirection.LOWER),
                    compare("hull.details.shieldUpkeep", { s.upkeepCost }, { base -> stats?.shieldUpkeepMult?.modifiedValue?.times(base) }, ChangeDisplay.PERCENT, BenefitDirection.LOWER),
                ))
            }
        }
        // Spare crew room is neither gain nor loss, so maximum crew is NEUTRAL.
        val logistics = listOfNotNull(
            compare("hull.details.minCrew", { hull?.minCrew }, { stats?.minCrewMod?.computeEffective(it) }, benefit = BenefitDirection.LOWER),
            compare("hull.details.maxCrew", { hull?.maxCrew }, { stats?.maxCrewMod?.computeEffective(it) }, benefit = BenefitDirection.NEUTRAL),
            compare("hull.details.cargo", { hull?.cargo }, { stats?.cargoMod?.computeEffective(it) }),
            compare("hull.details.fuel", { hull?.fuel }, { stats?.fuelMod?.computeEffective(it) }),
            compare("hull.details.fuelPerLightYear", { hull?.fuelPerLY }, { stats?.fuelUseMod?.computeEffective(it) }, ChangeDisplay.PERCENT, BenefitDirection.LOWER),
            compare("hull.details.suppliesPerMonth", { hull?.suppliesPerMonth }, { stats?.suppliesPerMonth?.modifiedValue }, ChangeDisplay.PERCENT, BenefitDirection.LOWER),
        )

        // Sections left without rows are not shown.
        val sections = listOfNotNull(
            HullDetailSection("hull.details.section.durability", durability),
            HullDetailSection("hull.details.section.flux", flux),
            HullDetailSection("hull.details.section.mobility", mobility),
            defense,
            HullDetailSection("hull.details.section.logistics", logistics),
        ).filter { it.rows.isNotEmpty() }

        val id = runCatching { hull?.hullId }.getOrNull().orEmpty()
        val title = runCatching { hull?.hullName }.getOrNull()?.ifBlank { null } ?: id
        return HullDetailSnapshot(id, title, metadata, sections)
    }

    /** Reads the base, then the current value from it; either one missing drops the row. */
    private fun compare(
        key: String,
        base: () -> Float?,
        current: (Float) -> Float?,
        display: ChangeDisplay = ChangeDisplay.ABSOLUTE,
        benefit: BenefitDirection = BenefitDirection.HIGHER,
    ): HullDetailRow? {
        val baseValue = extractPositive(base)
        return extractComparison(key, baseValue?.let { b -> extractPositive { current(b) } }, baseValue, display, benefit)
    }

    /** Whole values print without decimals, others with two; — for missing values. */
    private fun extractNumber(value: Float?): String = when {
        value == null -> "—"
        abs(value - value.toInt()) < 0.005f -> value.toInt().toString()
        else -> String.format(Locale.ROOT, "%.2f", value)
    }

    /** Exceptions, negative and non-finite values are treated as "not shown". */
    private fun extractPositive(block: () -> Float?): Float? {
        val result = runCatching { block() }.getOrNull()
        if (result == null || !(abs(result) <= Float.MAX_VALUE) || result < 0f) return null
        return result
    }

    /** Builds a row only when both values exist; the ratio is a fraction and needs a base above zero. */
    private fun extractComparison(
        key: String,
        current: Float?,
        base: Float?,
        display: ChangeDisplay,
        benefit: BenefitDirection,
    ): HullDetailRow? {
        if (current == null || base == null) return null
        val ratio = if (base > 0f) (current - base) / base else null
        return HullDetailRow(key, extractNumber(current), extractNumber(base), ratio, current - base, display, benefit)
    }
}
