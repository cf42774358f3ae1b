/*
 * Lays out the four damage-type buttons and supplies their icon sprites; icons apply only to
 * compact layouts whose damage presentation is configured as "icon". Otherwise grid uses the row
 * height and the full width, and path returns null.
 */
package calvavo.ui

import com.fs.starfarer.api.Global

object DamageIcons {
	private val keys = listOf("icon_kinetic", "icon_high_explosive", "icon_energy", "icon_fragmentation")

	fun enabled(metrics: ResponsiveMetrics): Boolean = metrics.compact && LayoutDefinitions.compactDamagePresentation == "icon"

	fun grid(metrics: ResponsiveMetrics, width: Float, measuredSize: Float? = null, columns: Int = LayoutDefinitions.damageGridColumns): LayoutGrid {
		val count = columns.coerceAtLeast(1)
		// For example, a width of 100 with 4 columns and a gap of 4 gives (100 - 12) / 4 = 22 per
		// cell.
		val availableCell = ((width - metrics.buttonGap * (count - 1)) / count).coerceAtLeast(1f)
		val preferredSize = measuredSize?.takeIf { it.isFinite() && it > 0f } ?: (LayoutDefinitions.damageIconButtonSize * metrics.scale)
		val size = if (enabled(metrics)) minOf(preferredSize, availableCell) else metrics.rowHeight
		val gridWidth = if (enabled(metrics)) size * count + metrics.buttonGap * (count - 1) else width
		val grid = metrics.buttonGrid("damageBtns", 4, count, size)
		grid.measure(gridWidth)
		return grid
	}

	fun path(index: Int, metrics: ResponsiveMetrics): String? {
		if (!enabled(metrics)) return null
		// An index outside 0..3 has no icon key.
		val key = keys.getOrNull(index) ?: return null
		// A failed sprite lookup or texture load yields null instead of throwing.
		return runCatching { Global.getSettings().getSpriteName("ui", key).also { Global.getSettings().loadTexture(it) } }.getOrNull()
	}
}
