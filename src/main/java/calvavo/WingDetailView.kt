/*
 * Renders a wing detail snapshot into a tooltip in a fixed order: a heading, a dot-joined metadata
 * line, an optional four-column comparison table, a two-column attribute table, titled sections
 * that each get their own attribute table, and finally the annotations. Attribute rows are
 * filtered against the two key sets below, so the same value never appears in both the header and
 * a table. Within each comparison row, the current and change cells share one color, derived from
 * the change ratio and the benefit direction.
 */
package calvavo

import com.fs.starfarer.api.ui.Alignment
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.util.Misc
import java.awt.Color
import java.util.Locale
import kotlin.math.abs
import calvavo.ui.DetailAnnotationRenderer
import calvavo.ui.LayoutDefinitions
import calvavo.ui.NativeControls
import calvavo.ui.TableLayout

internal object WingDetailView {
    private val metadataKeys = setOf("wing.details.role", "wing.details.formation", "wing.details.hullSize")
    /**
     * These keys are dropped from the attribute table only when a comparison table is actually
     * rendered, so they still show for wings without comparisons.
     */
    private val comparedKeys = setOf("wing.details.op", "wing.details.refitTime", "wing.details.rearmTime", "wing.details.range")

    fun render(tip: TooltipMakerAPI, snapshot: WingDetailSnapshot, width: Float) {
        NativeControls.heading(tip, snapshot.title)
        if (snapshot.metadata.isNotEmpty()) tip.addPara(snapshot.metadata.joinToString(" · "), 2f)
        if (snapshot.comparisons.isNotEmpty()) comparisonTable(tip, snapshot.comparisons, width)
        // Metadata rows are in the header line; compared rows already appear in the comparison table.
        rowTable(tip, snapshot.rows.filterNot { it.labelKey in metadataKeys || (snapshot.comparisons.isNotEmpty() && it.labelKey in comparedKeys) }, width)
        snapshot.sections.forEach { section ->
            tip.addSectionHeading(section.title, Alignment.MID, LayoutDefinitions.contentGap)
            rowTable(tip, section.rows, width)
        }
        DetailAnnotationRenderer.add(tip, snapshot.annotations)
    }

    private fun rowTable(tip: TooltipMakerAPI, rows: List<WingDetailRow>, width: Float) {
        val columns = TableLayout.columns(width, listOf(0.56f, 0.44f))
        tip.beginTable(Misc.getBasePlayerColor(), Misc.getDarkPlayerColor(), Misc.getBrightPlayerColor(), LayoutDefinitions.sectionHeadingHeight,
            I18n.text("details.column.attribute"), columns[0], I18n.text("details.column.base"), columns[1])
        rows.forEach { tip.addRow(Alignment.LMID, Misc.getTextColor(), I18n.text(it.labelKey), Alignment.RMID, Misc.getHighlightColor(), it.value) }
        tip.addTable("", 0, LayoutDefinitions.contentGap)
    }

    private fun comparisonTable(tip: TooltipMakerAPI, rows: List<WingDetailComparison>, width: Float) {
        val columns = TableLayout.columns(width, listOf(0.4f, 0.2f, 0.2f, 0.2f))
        tip.beginTable(Misc.getBasePlayerColor(), Misc.getDarkPlayerColor(), Misc.getBrightPlayerColor(), LayoutDefinitions.sectionHeadingHeight,
            I18n.text("details.column.attribute"), columns[0], I18n.text("details.column.current"), columns[1],
            I18n.text("details.column.base"), columns[2], I18n.text("details.column.change"), columns[3])
        rows.forEach { row ->
            val color = color(row)
            tip.addRow(Alignment.LMID, Misc.getTextColor(), I18n.text(row.labelKey), Alignment.RMID, color, row.current,
                Alignment.RMID, Misc.getGrayColor(), row.base, Alignment.RMID, color, change(row))
        }
        tip.addTable("", 0, LayoutDefinitions.contentGap)
    }

    /**
     * PERCENT rows use changeRatio scaled by 100, and the others use changeValue. For example, a
     * ratio of 0.125 becomes 12.5 and prints "+12.50%". A null, NaN or infinite value prints a
     * dash.
     */
    private fun change(row: WingDetailComparison): String {
        val value = if (row.changeDisplay == ChangeDisplay.PERCENT) row.changeRatio?.times(100)
            else row.changeValue
        if (value == null || !value.isFinite()) return "—"
        // Because toInt truncates toward zero, only values just past an integer print without
        // decimals. For example, 3.002 gives "3", while 2.999 gives "3.00". Negative values carry
        // their own minus sign.
        val rounded = if (abs(value - value.toInt()) < 0.005f) value.toInt().toString()
            else String.format(Locale.ROOT, "%.2f", value)
        return (if (value > 0) "+" else "") + rounded + if (row.changeDisplay == ChangeDisplay.PERCENT) "%" else ""
    }

    /**
     * A missing ratio, or one within 0.0005 of zero, counts as unchanged and gets the plain
     * highlight color. Otherwise the row is positive when the sign of the change matches the
     * benefit direction. For example, a ratio of -0.1 with a non-HIGHER benefit gives (false ==
     * false), which is positive.
     */
    private fun color(row: WingDetailComparison): Color {
        val ratio = row.changeRatio ?: return Misc.getHighlightColor()
        if (abs(ratio) < 0.0005f) return Misc.getHighlightColor()
        return if ((ratio > 0f) == (row.benefit == BenefitDirection.HIGHER)) Misc.getPositiveHighlightColor()
            else Misc.getNegativeHighlightColor()
    }
}
