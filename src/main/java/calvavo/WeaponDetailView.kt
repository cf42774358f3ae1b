/*
 * Renders a weapon's detail snapshot into a tooltip in a fixed order: a heading, a one-line
 * metadata summary, an optional current-versus-base comparison table, a base-value table, then the
 * legend, the script warning and the annotations. Rows are routed by label key. Metadata keys go
 * only to the summary line. When a current-ship section exists, the compared keys are kept out of
 * the base table so their values don't appear twice. Both tables share displayValue and
 * markedLabel, so translated values and quality markers look the same in each. The comparison
 * table adds a formatted change column and colours values by benefit direction.
 */
package calvavo

import com.fs.starfarer.api.ui.Alignment
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.util.Misc
import java.awt.Color
import java.util.Locale
import calvavo.ui.DetailAnnotationRenderer
import calvavo.ui.LayoutDefinitions
import calvavo.ui.NativeControls
import calvavo.ui.TableLayout

internal object WeaponDetailView {
    /**
     * Label keys shown only in the joined summary line, never in either table.
     */
    private val metadataKeys = setOf(
        "details.delivery", "details.size", "details.mount", "details.damageType", "details.firingMode",
        "details.ammoMode", "details.fluxMode"
    )

    /** Base rows left out of the base table when a current-ship comparison is shown. */
    private val comparedBaseKeys = setOf(
        "details.range", "details.dph", "details.dps", "details.cycleDps", "details.burstDamage",
        "details.burstDps", "details.refire", "details.sustainedDps", "details.sustainedFluxSecond",
        "details.fluxDamage", "details.burstRate", "details.averageRate", "details.maxAmmo",
        "details.totalAmmoDamage", "details.ammoPerSecond", "details.ammoPeriod", "details.reloadSize",
        "details.reloadTime", "details.fluxSecond", "details.fluxShot", "details.fluxBurst",
        "details.turnRate", "details.minSpread", "details.maxSpread", "details.spreadPerShot",
        "details.spreadDecay", "details.autofireAccuracy", "details.missileLaunchSpeed",
        "details.missileHealth", "details.missileSpeed", "details.missileAcceleration",
        "details.missileDeceleration", "details.missileTurnRate", "details.missileTurnAcceleration"
    )

    fun render(tip: TooltipMakerAPI, snapshot: WeaponDetailSnapshot, tableWidth: Float) {
        NativeControls.heading(tip, snapshot.title)

        // Show all non-empty metadata as one compact line.
        val metadata = snapshot.sections.asSequence()
            .flatMap { it.rows.asSequence() }
            .filter { it.labelKey in metadataKeys }
            .map(::displayValue)
            .filter { it != "—" }
            .toList()
        // Placeholder "—" values are dropped before joining, so rows with the values "Energy" and
        // "Medium" give "Energy · Medium".
        if (metadata.isNotEmpty()) tip.addPara(metadata.joinToString(" · "), 2f)

        // Only the first current-ship section is tabled, and only if it has rows.
        snapshot.sections.firstOrNull { it.titleKey == "details.currentShip" }?.rows
            ?.takeIf { it.isNotEmpty() }
            ?.let { addComparisonTable(tip, it, tableWidth) }

        // True only when the comparison table above was drawn, so the compared keys then stay out
        // of the base table and are otherwise shown in it.
        val hasShipComparison = snapshot.sections.firstOrNull { it.titleKey == "details.currentShip" }?.rows?.isNotEmpty() == true
        val baseRows = snapshot.sections.asSequence()
            .filterNot { it.titleKey == "details.currentShip" }
            .flatMap { it.rows.asSequence() }
            .filterNot { it.labelKey in metadataKeys }
            .filterNot { hasShipComparison && it.labelKey in comparedBaseKeys }
            .toList()
        if (baseRows.isNotEmpty()) addBaseTable(tip, baseRows, tableWidth)

        // Checks rows in every section, so the legend explaining the " *" and " ~" markers from
        // markedLabel appears if any row carries either quality.
        if (snapshot.sections.flatMap { it.rows }.any { it.quality == DetailQuality.DERIVED || it.quality == DetailQuality.CUSTOM_BEHAVIOR }) {
            tip.addPara(I18n.text("details.qualityLegend"), 2f)
        }
        if (snapshot.customBehavior) {
            tip.addPara(I18n.text("details.scriptWarning"), LayoutDefinitions.contentGap, Misc.getNegativeHighlightColor(), I18n.text("details.scriptWarningHighlight"))
        }

        // Annotations render last.
        DetailAnnotationRenderer.add(tip, snapshot.annotations)
    }

    private fun addComparisonTable(tip: TooltipMakerAPI, rows: List<WeaponDetailRow>, width: Float) {
        // Column fractions sum to one: the attribute column takes 40%, and the current, base and
        // change columns take 20% each.
        val widths = TableLayout.columns(width, listOf(.40f, .20f, .20f, .20f))
        tip.beginTable(
            Misc.getBasePlayerColor(), Misc.getDarkPlayerColor(), Misc.getBrightPlayerColor(),
            LayoutDefinitions.sectionHeadingHeight,
            I18n.text("details.column.attribute"), widths[0], I18n.text("details.column.current"), widths[1],
            I18n.text("details.column.base"), widths[2], I18n.text("details.column.change"), widths[3]
        )
        rows.forEach { row ->
            tip.addRow(
                Alignment.LMID, Misc.getTextColor(), markedLabel(row),
                Alignment.RMID, comparisonColor(row), displayValue(row),
                Alignment.RMID, Misc.getGrayColor(), row.baseValue ?: "—",
                Alignment.RMID, comparisonColor(row), displayChange(row)
            )
        }
        // Closes the table opened by beginTable, so addRow calls must come between the two.
        tip.addTable("", 0, LayoutDefinitions.contentGap)
    }

    private fun addBaseTable(tip: TooltipMakerAPI, rows: List<WeaponDetailRow>, width: Float) {
        val widths = TableLayout.columns(width, listOf(.62f, .38f))
        tip.beginTable(Misc.getBasePlayerColor(), Misc.getDarkPlayerColor(), Misc.getBrightPlayerColor(),
            LayoutDefinitions.sectionHeadingHeight, I18n.text("details.column.attribute"), widths[0],
            I18n.text("details.column.base"), widths[1])
        rows.forEach { row ->
            tip.addRow(Alignment.LMID, Misc.getTextColor(), markedLabel(row), Alignment.RMID, Misc.getHighlightColor(), displayValue(row))
        }
        tip.addTable("", 0, LayoutDefinitions.contentGap)
    }

    /** Translates the row's value key when present; literal rows render unchanged. */
    private fun displayValue(row: WeaponDetailRow): String =
        row.valueKey?.let(I18n::text) ?: row.value

    private fun markedLabel(row: WeaponDetailRow): String =
        I18n.text(row.labelKey) + when (row.quality) {
            DetailQuality.DERIVED -> " *"
            DetailQuality.CUSTOM_BEHAVIOR -> " ~"
            else -> ""
        }

    /** Produces the table's change column from raw numbers. */
    private fun displayChange(row: WeaponDetailRow): String {
        // PERCENT scales the ratio, so 0.125 becomes 12.5. A null or non-finite result shows "—".
        val value = when (row.changeDisplay) {
            ChangeDisplay.ABSOLUTE -> row.changeValue
            ChangeDisplay.PERCENT -> row.changeRatio?.times(100f)
        }?.takeIf(Float::isFinite) ?: return "—"
        // Values within .005 of their truncated integer print as integers, so -3.0 gives "-3".
        // Other values keep two decimals with a dot separator from Locale.ROOT, so 12.5 gives
        // "12.50".
        val text = if (kotlin.math.abs(value - value.toInt()) < .005f) value.toInt().toString()
                   else String.format(Locale.ROOT, "%.2f", value)
        // Only positive values get a sign added, so 12.5 as PERCENT ends as "+12.50%". Negative
        // values already carry their minus.
        return (if (value > 0f) "+" else "") + text + if (row.changeDisplay == ChangeDisplay.PERCENT) "%" else ""
    }

    private fun comparisonColor(row: WeaponDetailRow): Color {
        val ratio = row.changeRatio ?: return Misc.getHighlightColor()
        // Changes under 0.05% in either direction, and neutral rows, stay in the plain highlight
        // colour.
        if (kotlin.math.abs(ratio) < .0005f || row.benefit == BenefitDirection.NEUTRAL) return Misc.getHighlightColor()
        // The colour is positive when the sign matches the benefit. A ratio of 0.1 with HIGHER is
        // good, while 0.1 with any other non-neutral benefit is bad; negative ratios reverse this.
        return if ((ratio > 0f) == (row.benefit == BenefitDirection.HIGHER)) Misc.getPositiveHighlightColor()
               else Misc.getNegativeHighlightColor()
    }
}
