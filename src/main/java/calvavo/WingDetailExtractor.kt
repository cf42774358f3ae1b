/*
 * Builds a read-only detail snapshot of a fighter wing for the refit screen. Every engine accessor
 * is wrapped in runCatching, so a failing or missing value becomes null and shows as "—" rather
 * than aborting the extraction. Enum and tag names are mapped to I18n keys by the three private
 * lookup functions. The spec's own values form the base; when a carrier is given, its mutable
 * stats produce the current values that are compared against that base. Formatting and sanitising
 * helpers at the end turn raw numbers into display strings.
 */
package calvavo

import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.MissileSpecAPI
import java.util.Locale
import kotlin.math.abs

/**
 * Extracts the wing data shown in the refit detail view: metadata, summary rows,
 * carrier comparisons, grouped sections and tag/hint annotations.
 */
internal object WingDetailExtractor {
    /**
     * The input is lowercased first, so "RAPID_REFORM" and "rapid_reform" resolve to the same key.
     * Unknown tags return null, and callers keep them as annotations without a translation key.
     */
    private fun wingBehaviorKey(name: String): String? = when (name.lowercase()) {
        "rapid_reform" -> "wing.details.behavior.rapidReform"
        "match_leader_facing" -> "wing.details.behavior.matchLeaderFacing"
        "no_buy" -> "wing.details.behavior.noBuy"
        "wingmen_no_swarm" -> "wing.details.behavior.wingmenNoSwarm"
        "attack_at_an_angle" -> "wing.details.behavior.attackAtAngle"
        "independent_of_carrier" -> "wing.details.behavior.independentCarrier"
        "rd_force_extra_craft" -> "wing.details.behavior.forceReserveCraft"
        "rd_no_extra_craft" -> "wing.details.behavior.noReserveCraft"
        "leader_no_swarm" -> "wing.details.behavior.leaderNoSwarm"
        "auto_fighter" -> "wing.details.behavior.autoFighter"
        "no_drop" -> "wing.details.behavior.noDrop"
        "no_sell" -> "wing.details.behavior.noSell"
        else -> null
    }

    /**
     * Unlike the tag lookups, this match is case-sensitive because it receives exact hint enum
     * names. Any name not listed returns null.
     */
    private fun hullHintKey(name: String): String? = when (name) {
        "ALWAYS_PANIC" -> "wing.details.hint.alwaysPanic"
        "CIVILIAN" -> "wing.details.hint.civilian"
        "PLAY_FIGHTER_OVERLOAD_SOUNDS" -> "wing.details.hint.overloadSounds"
        "NO_NEURAL_LINK" -> "wing.details.hint.noNeuralLink"
        "NO_AUTO_ESCORT" -> "wing.details.hint.noAutoEscort"
        "PHASE" -> "wing.details.hint.phase"
        "HIDE_IN_CODEX" -> "wing.details.hint.hideCodex"
        "NEVER_DODGE_MISSILES" -> "wing.details.hint.neverDodgeMissiles"
        "MISSILE_HARDPOINTS_ROTATE" -> "wing.details.hint.rotatingMissileHardpoints"
        "UNBOARDABLE" -> "wing.details.hint.unboardable"
        "CARRIER" -> "wing.details.hint.carrier"
        "COMBAT" -> "wing.details.hint.combat"
        else -> null
    }

    /**
     * Only the three commerce tags get a key here, reusing the behaviour keys; wingBehaviorKey
     * lowercases again, so mixed-case input still resolves. Every other hull tag returns null.
     */
    private fun hullTagKey(name: String): String? = when (name.lowercase()) {
        "no_buy", "no_drop", "no_sell" -> wingBehaviorKey(name)
        else -> null
    }

    /** Extracts a full detail snapshot; carrier == null yields a snapshot without comparisons. */
    fun extract(spec: FighterWingSpecAPI, carrier: ShipAPI? = null): WingDetailSnapshot {
        // Variant and hull are read once and shared by all later sections; if either fails, every
        // hull-derived row falls to "—".
        val variant = runCatching { spec.variant }.getOrNull()
        val hull = runCatching { variant?.hullSpec }.getOrNull()

        // ---------------------------------------------------------------- metadata pills
        val role = runCatching { spec.role?.name }.getOrNull()?.let { roleName ->
            when (roleName) {
                "ASSAULT" -> "wingRole.assault"
                "FIGHTER" -> "wingRole.fighter"
                "INTERCEPTOR" -> "wingRole.interceptor"
                "SUPPORT" -> "wingRole.support"
                "BOMBER" -> "wingRole.bomber"
                else -> null
            }
        }
        // Enum names outside the listed four map to null. Such a formation is then left out of the
        // metadata pills and shows as "—" in the summary.
        val formation = runCatching { spec.formation?.name }.getOrNull()?.let { name ->
            when (name) {
                "CLAW" -> "wing.details.formation.claw"
                "DIAMOND" -> "wing.details.formation.diamond"
                "V" -> "wing.details.formation.v"
                "BOX" -> "wing.details.formation.box"
                else -> null
            }
        }
        // CAPITAL_SHIP keeps its underscore in the key, unlike the other camel-cased keys.
        val hullSizeKey = runCatching { hull?.hullSize?.name }.getOrNull()?.let { name ->
            when (name) {
                "FIGHTER" -> "wing.details.hullSize.fighter"
                "FRIGATE" -> "wing.details.hullSize.frigate"
                "DESTROYER" -> "wing.details.hullSize.destroyer"
                "CRUISER" -> "wing.details.hullSize.cruiser"
                "CAPITAL_SHIP" -> "wing.details.hullSize.capital_ship"
                else -> null
            }
        }
        // The pills keep the order role, formation, hull size, and any unresolved entry is
        // dropped. If all three are unknown the list is empty, while the summary rows below still
        // show "—" for them.
        val metadata = listOfNotNull(
            role?.let { I18n.text(it) },
            formation?.let { I18n.text(it) },
            hullSizeKey?.let { I18n.text(it) },
        )

        // ---------------------------------------------------------------- Summary rows
        val summaryRows = listOf(
            WingDetailRow("wing.details.role", role?.let { I18n.text(it) } ?: "—"),
            WingDetailRow("wing.details.formation", formation?.let { I18n.text(it) } ?: "—"),
            WingDetailRow("wing.details.fighters", extractInteger { spec.numFighters }),
            WingDetailRow("wing.details.op", extractNumber(extractPositive { spec.getOpCost(null) })),
            WingDetailRow("wing.details.refitTime", extractNumber(extractPositive { spec.refitTime })),
            WingDetailRow("wing.details.range", extractNumber(extractPositive { spec.range })),
            WingDetailRow("wing.details.attackRange", extractNumber(extractPositive { spec.attackRange })),
            WingDetailRow("wing.details.attackOffset", extractNumber(extractPositive { spec.attackOffset })),
            WingDetailRow("wing.details.tier", extractInteger { spec.tier }),
            WingDetailRow("wing.details.hull", extractText { hull?.hullName }),
            WingDetailRow("wing.details.hullSize", hullSizeKey?.let { I18n.text(it) } ?: "—"),
            WingDetailRow("wing.details.crew", extractNumber(extractPositive { hull?.minCrew?.toFloat() })),
        )

        // ---------------------------------------------------------------- BEFORE values (only meaningful with a carrier)
        val baseOp = extractPositive { spec.getOpCost(null) }
        // Base values use no stats at all (getOpCost(null)), so they describe the unmodified wing.
        val baseRefit = extractPositive { spec.refitTime }
        // Range, like refit time, passes through extractPositive, so negative, NaN or infinite
        // values become null and drop the matching comparison.
        val baseRange = extractPositive { spec.range }
        // Stats is null whenever there is no carrier; the current values then equal the base
        // values, though they are unused in that case.
        val stats = runCatching { carrier?.mutableStats }.getOrNull()
        // The OP cost is recomputed by the spec itself with the carrier's stats applied.
        val currentOp = extractPositive { spec.getOpCost(stats) }
        // The refit multiplier is applied directly; e.g. a base of 20 with a multiplier of 0.8
        // gives 16. A missing multiplier counts as 1.
        val currentRefit = extractPositive { baseRefit?.let { base -> base * (stats?.fighterRefitTimeMult?.modifiedValue ?: 1f) } }
        // Range goes through the stat's computeEffective, so flat and percent modifiers on
        // fighterWingRange both apply; it falls back to the base when the stat is unavailable.
        val currentRange = extractPositive { baseRange?.let { base -> stats?.fighterWingRange?.computeEffective(base) ?: base } }
        // Rearm time is a fixed fraction of the refit time
        val baseRearm = baseRefit?.times(0.55f)
        // The same refit multiplier scales rearm time; 20 × 0.55 × 0.8 = 8.8.
        val currentRearm = extractPositive { baseRefit?.let { base -> base * 0.55f * (stats?.fighterRefitTimeMult?.modifiedValue ?: 1f) } }
        // Without a carrier the list is empty; with one, the order is OP, refit, rearm, range, and
        // any pair with a missing side is dropped.
        val comparisons = if (carrier != null) {
            listOfNotNull(
                extractComparison("wing.details.op", currentOp, baseOp, ChangeDisplay.ABSOLUTE, BenefitDirection.LOWER),
                extractComparison("wing.details.refitTime", currentRefit, baseRefit, ChangeDisplay.PERCENT, BenefitDirection.LOWER),
                extractComparison("wing.details.rearmTime", currentRearm, baseRearm, ChangeDisplay.PERCENT, BenefitDirection.LOWER),
                extractComparison("wing.details.range", currentRange, baseRange, ChangeDisplay.ABSOLUTE, BenefitDirection.HIGHER),
            )
        } else {
            // An empty list means the detail view receives no comparison rows at all.
            emptyList()
        }

        // ---------------------------------------------------------------- grouped sections (Maneuver uses ship engine stats)
        val engine = runCatching { hull?.engineSpec }.getOrNull()
        // Maneuver always has exactly five rows, taken from the hull's engine spec, each showing
        // "—" when the engine is unavailable.
        val maneuver = WingDetailSection(
            I18n.text("wing.details.section.maneuver"),
            listOf(
                WingDetailRow("wing.details.speed", extractNumber(extractPositive { engine?.maxSpeed })),
                WingDetailRow("wing.details.acceleration", extractNumber(extractPositive { engine?.acceleration })),
                WingDetailRow("wing.details.deceleration", extractNumber(extractPositive { engine?.deceleration })),
                WingDetailRow("wing.details.turnRate", extractNumber(extractPositive { engine?.maxTurnRate })),
                WingDetailRow("wing.details.turnAcceleration", extractNumber(extractPositive { engine?.turnAcceleration })),
            )
        )

        // A null shield spec, or one that cannot be read, adds no shield or phase rows.
        val shield = runCatching { hull?.shieldSpec }.getOrNull()
        // A failed read counts as not phase, so the shield rows are chosen.
        val isPhase = runCatching { hull?.isPhase == true }.getOrDefault(false)
        // The list is mutable because the shield-dependent rows are appended below, giving 4, 6 or
        // 7 defense rows in total.
        val defenseRows = mutableListOf(
            WingDetailRow("wing.details.hitpoints", extractNumber(extractPositive { hull?.hitpoints })),
            WingDetailRow("wing.details.armor", extractNumber(extractPositive { hull?.armorRating })),
            WingDetailRow("wing.details.fluxCapacity", extractNumber(extractPositive { hull?.fluxCapacity })),
            WingDetailRow("wing.details.fluxDissipation", extractNumber(extractPositive { hull?.fluxDissipation })),
        )
        // The phase branch reuses the shield spec's cost fields, reporting phase cost and upkeep
        // instead of arc and efficiency.
        shield?.let { s ->
            if (isPhase) {
                defenseRows.add(WingDetailRow("wing.details.phaseCost", extractNumber(extractPositive { s.phaseCost })))
                defenseRows.add(WingDetailRow("wing.details.phaseUpkeep", extractNumber(extractPositive { s.upkeepCost })))
            } else {
                defenseRows.add(WingDetailRow("wing.details.shieldArc", extractNumber(extractPositive { s.arc })))
                defenseRows.add(WingDetailRow("wing.details.shieldEfficiency", extractNumber(extractPositive { s.fluxPerDamageAbsorbed })))
                defenseRows.add(WingDetailRow("wing.details.shieldUpkeep", extractNumber(extractPositive { s.upkeepCost })))
            }
        }
        // The defense section is created after all conditional rows have been added.
        val defense = WingDetailSection(I18n.text("wing.details.section.defense"), defenseRows)

        // ---------------------------------------------------------------- one section per fitted weapon
        val weaponSections = runCatching {
            // The outer runCatching turns a failure of the slot list itself into no weapon
            // sections; a failure inside one slot only skips or blanks that slot.
            val weaponIds = variant?.fittedWeaponSlots ?: emptyList()
            weaponIds.mapNotNull { weaponId ->
                val weapon = runCatching { variant?.getWeaponSpec(weaponId) }.getOrNull() ?: return@mapNotNull null
                val slot = runCatching { variant?.getSlot(weaponId) }.getOrNull()
                // A blank or missing weapon name falls back to the slot id, so the section title
                // is never empty.
                val name = runCatching { weapon.weaponName }.getOrNull()?.ifBlank { null } ?: weaponId
                // Every weapon section starts with these eight rows; missiles append ten more, for
                // 18 in total.
                val rows = mutableListOf(
                    WingDetailRow("wing.details.weaponSlot", weaponId),
                    WingDetailRow("wing.details.weaponAngle", extractNumber(runCatching { slot?.angle }.getOrNull()?.takeIf { it.isFinite() })),
                    WingDetailRow("wing.details.weaponArc", extractNumber(extractPositive { slot?.arc })),
                    WingDetailRow("wing.details.weaponRange", extractNumber(extractPositive { weapon.maxRange })),
                    WingDetailRow("wing.details.minSpread", extractNumber(extractPositive { weapon.minSpread })),
                    WingDetailRow("wing.details.maxSpread", extractNumber(extractPositive { weapon.maxSpread })),
                    WingDetailRow("wing.details.spreadPerShot", extractNumber(extractPositive { weapon.spreadPerShot })),
                    WingDetailRow("wing.details.spreadDecay", extractNumber(extractPositive { weapon.spreadDecayRate })),
                )
                // Non-missile projectiles, and a null projectile spec, fail the type check below
                // and keep only the base rows.
                val projectile = runCatching { weapon.projectileSpec }.getOrNull()
                if (projectile is MissileSpecAPI) {
                    // Missile speed and turning come from the missile's own hull engine, not from
                    // the fighter's engine.
                    val missileEngine = runCatching { projectile.hullSpec?.engineSpec }.getOrNull()
                    rows.addAll(listOf(
                        WingDetailRow("wing.details.missileLaunchSpeed", extractNumber(extractPositive { projectile.launchSpeed })),
                        WingDetailRow("wing.details.missileSpeed", extractNumber(extractPositive { missileEngine?.maxSpeed })),
                        WingDetailRow("wing.details.missileAcceleration", extractNumber(extractPositive { missileEngine?.acceleration })),
                        WingDetailRow("wing.details.missileDeceleration", extractNumber(extractPositive { missileEngine?.deceleration })),
                        WingDetailRow("wing.details.missileTurnRate", extractNumber(extractPositive { missileEngine?.maxTurnRate })),
                        WingDetailRow("wing.details.missileTurnAcceleration", extractNumber(extractPositive { missileEngine?.turnAcceleration })),
                        WingDetailRow("wing.details.missileHitpoints", extractNumber(extractPositive { projectile.hitpoints })),
                        WingDetailRow("wing.details.missileArming", extractNumber(extractPositive { projectile.missileArmingTime })),
                        WingDetailRow("wing.details.missileFlight", extractNumber(extractPositive { projectile.maxFlightTime })),
                        WingDetailRow("wing.details.missileExplosion", extractNumber(extractPositive { projectile.explosionRadius })),
                    ))
                }
                // Sections are listed in the order of fittedWeaponSlots.
                WingDetailSection(name, rows)
            }
        }.getOrNull() ?: emptyList()

        // ---------------------------------------------------------------- annotations: wing tags, hull hints and hull tags
        val annotations = mutableListOf<DetailAnnotation>()
        // Wing tags are sorted alphabetically, so annotation order does not depend on set
        // iteration order.
        val wingTags = runCatching { spec.tags }.getOrNull() ?: emptySet()
        for (tag in wingTags.sorted()) {
            val key = wingBehaviorKey(tag)
            // Commerce tags are filed as TAG even though they have a behaviour key; e.g. "no_sell"
            // goes to TAG and "rapid_reform" to AI_BEHAVIOR, while unknown tags go to TAG with a
            // null key.
            val behavior = tag.lowercase() !in setOf("no_drop", "no_sell", "no_buy") && key != null
            annotations.add(DetailAnnotation(tag, key, if (behavior) DetailAnnotationGroup.AI_BEHAVIOR else DetailAnnotationGroup.TAG))
        }
        // Hints are not sorted; they follow the iteration order of the hint set.
        val hints = runCatching { hull?.hints }.getOrNull() ?: emptySet()
        for (hint in hints) {
            // A hint whose name cannot be read is skipped rather than added unnamed.
            val hintName = runCatching { hint.name }.getOrNull() ?: continue
            // Every hint lands in AI_BEHAVIOR, including unmapped ones, which carry a null key.
            annotations.add(DetailAnnotation(hintName, hullHintKey(hintName), DetailAnnotationGroup.AI_BEHAVIOR))
        }
        // Hull tags are appended after the hints without deduplication, so a tag present on both
        // wing and hull appears twice.
        val hullTags = runCatching { hull?.tags }.getOrNull() ?: emptySet()
        for (tag in hullTags.sorted()) {
            annotations.add(DetailAnnotation(tag, hullTagKey(tag), DetailAnnotationGroup.TAG))
        }

        // An unreadable id becomes an empty string.
        val id = runCatching { spec.id }.getOrNull().orEmpty()
        // A blank wing name falls back to the id.
        val name = runCatching { spec.wingName }.getOrNull()?.ifBlank { null } ?: id
        // Sections always begin with maneuver and defense, followed by one section per weapon.
        return WingDetailSnapshot(id, name, metadata, summaryRows, comparisons, listOf(maneuver, defense) + weaponSections, annotations)
    }

    /** Whole values print without decimals, others with two; — for missing values. */
    private fun extractNumber(value: Float?): String = when {
        // Null covers both absent values and those rejected by extractPositive.
        value == null -> "—"
        // The check compares against the truncated integer, so 12.003 prints as "12". However,
        // 12.998 differs from 12 by 0.998 and prints as "13.00"; Locale.ROOT keeps the decimal
        // point regardless of the user's locale.
        abs(value - value.toInt()) < 0.005f -> value.toInt().toString()
        else -> String.format(Locale.ROOT, "%.2f", value)
    }

    /** Exceptions, negative and non-finite values are treated as "not shown". */
    private fun extractPositive(block: () -> Float?): Float? {
        // Exceptions thrown by the accessor become null here.
        val result = runCatching { block() }.getOrNull()
        // The magnitude test is false for NaN and for both infinities, which rejects them. Zero
        // passes, so "positive" here means non-negative.
        if (result == null || !(abs(result) <= Float.MAX_VALUE) || result < 0f) return null
        // Zero and finite positive values are returned unchanged.
        return result
    }

    /**
     * Negative integers show as "—", while zero is shown as "0".
     */
    private fun extractInteger(block: () -> Int?): String {
        val result = runCatching { block() }.getOrNull()
        // Only non-negative values are printed.
        return if (result != null && result >= 0) result.toString() else "—"
    }

    /**
     * Blank strings are treated the same as missing ones and show as "—".
     */
    private fun extractText(block: () -> String?): String {
        val result = runCatching { block() }.getOrNull()
        // The smart cast to a non-null String relies on the isNullOrBlank contract.
        return if (result.isNullOrBlank()) "—" else result
    }

    /** Builds a comparison only when both BEFORE and AFTER values exist; displays whole integers without decimals. */
    private fun extractComparison(
        key: String,
        current: Float?,
        base: Float?,
        display: ChangeDisplay,
        benefit: BenefitDirection,
    ): WingDetailComparison? {
        // Returning null here lets listOfNotNull in extract drop the row.
        if (current == null || base == null) return null
        // The percent is a fraction, not scaled by 100: a current value of 16 against a base of 20
        // gives -0.2, with an absolute delta of -4. A zero base gives no percent.
        val percent = if (base > 0f) (current - base) / base else null
        return WingDetailComparison(
            key,
            extractNumber(current),
            extractNumber(base),
            percent,
            current - base,
            display,
            benefit,
        )
    }
}
