/*
 * Draws markers over a native weapon picker list and turns clicks on it into favorite toggles.
 * attach snapshots each usable list entry as a row, with its mechanism and similarity flags worked
 * out once. It then finds where the run of similar weapons ends and attaches an overlay the size
 * of the list. The overlay's render pass decorates only rows inside the viewport, reading
 * favorites from state on every frame. Its input handlers emit ToggleWeaponFavorite commands,
 * which the command handler applies through FavoriteWeapons.
 */
package calvavo

import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import org.lwjgl.opengl.GL11
import calvavo.ui.OverlayLayers
import calvavo.ui.UiCommand
import calvavo.ui.attachOverlay
import calvavo.ui.contains
import calvavo.ui.drawBorder
import calvavo.ui.getBottom
import calvavo.ui.getHeight
import calvavo.ui.getLeft
import calvavo.ui.getParent
import calvavo.ui.getRight
import calvavo.ui.getTop
import calvavo.ui.getWidth

object WeaponDecorations {
    /**
     * The flags are fixed when attach runs, so the per-frame render never calls
     * AdvancedWeaponRules.
     */
    private data class WeaponRow(
        val item: UIComponentAPI,
        val spec: WeaponSpecAPI,
        val extraMechanisms: Boolean,
        val similar: Boolean
    )

    fun attach(frame: NativePicker.Frame, state: WeaponState, columns: Int) {
        /**
         * The reference is null when the similar-weapons option is off. Then every row's similar
         * flag is false and no boundary is found.
         */
        val reference = state.similarityReference
            ?.takeIf { state.similarWeapons.isEnabled }
        val rows = NativePicker.entries(frame.list, WeaponSpecAPI::class.java).mapNotNull { entry ->
            val item = entry.component as? UIComponentAPI ?: return@mapNotNull null
            val spec = entry.spec ?: return@mapNotNull null
            WeaponRow(
                item = item,
                spec = spec,
                extraMechanisms = AdvancedWeaponRules.weaponExtraMechanisms(spec).isNotEmpty(),
                similar = reference != null && AdvancedWeaponRules.weaponIsSimilar(spec, reference)
            )
        }
        if (rows.isEmpty()) return

        /**
         * The boundary is the item of the first row that follows a similar row but is not similar
         * itself. For flags [true, true, false, false], that is the third row's item. For all-true
         * or all-false flags, the boundary is null and no divider is drawn.
         */
        val similarityBoundary = reference?.let {
            rows.zipWithNext()
                .firstOrNull { (previous, current) -> previous.similar && !current.similar }
                ?.second
                ?.item
        }
        /**
         * Without a parent there is nothing to attach the overlay to, so the list stays
         * undecorated.
         */
        val host = frame.list.getParent() ?: return
        val slot = state.favoriteSlotKey
        val overlay = host.attachOverlay(frame.list.getWidth(), frame.list.getHeight()) { panel, plugin ->
            plugin.commandHandler = { command ->
                when (command) {
                    is UiCommand.ToggleWeaponFavorite -> {
                        // Flips the current favorite state. Returning true marks the command as
                        // handled, while any other command returns false.
                        FavoriteWeapons.setFavorite(
                            command.slotKey,
                            command.weaponId,
                            !FavoriteWeapons.isFavorite(command.slotKey, command.weaponId)
                        )
                        true
                    }
                    else -> false
                }
            }
            plugin.requestRefresh = { NativePicker.requestFiltersChanged(frame.dialog) }
            plugin.render(layer = 0) { _, alpha ->
                val visible = visibleRows(rows, panel)
                visible.forEach { row ->
                    val favorite = row.spec.weaponId in state.favoriteWeaponIds
                    if (favorite) {
                        // The favorite outline is inset by 1 unit on every side of the row.
                        GL11.glColor4f(1f, 0.72f, 0.2f, alpha * 0.9f)
                        drawBorder(
                            row.item.getLeft() + 1f,
                            row.item.getBottom() + 1f,
                            row.item.getRight() - 1f,
                            row.item.getTop() - 1f
                        )
                    }
                    if (slot != null) {
                        // This 12-unit box, 3 units in from the top-right corner, is drawn for
                        // every row when a slot key exists. It is fully opaque for favorites and
                        // at 0.35 alpha otherwise.
                        GL11.glColor4f(1f, 0.72f, 0.2f, alpha * if (favorite) 1f else 0.35f)
                        drawBorder(
                            row.item.getRight() - 15f,
                            row.item.getTop() - 15f,
                            row.item.getRight() - 3f,
                            row.item.getTop() - 3f
                        )
                    }
                    if (row.extraMechanisms) {
                        // Draws a 2-unit-wide bar 2 to 11 units below the top, over a dot 13 to 15
                        // units below, centered 27 units left of the right edge.
                        val centerX = row.item.getRight() - 27f
                        GL11.glColor4f(0.7f, 0.45f, 1f, alpha)
                        GL11.glRectf(centerX - 1f, row.item.getTop() - 11f, centerX + 1f, row.item.getTop() - 2f)
                        GL11.glRectf(centerX - 1f, row.item.getTop() - 15f, centerX + 1f, row.item.getTop() - 13f)
                    }
                }
                drawSimilarityBoundary(
                    boundary = similarityBoundary,
                    itemWidth = rows.firstOrNull()?.item?.getWidth(),
                    columns = columns,
                    viewport = panel,
                    alpha = alpha
                )
            }

            // A click on the small box in a row's top-right corner toggles the favorite.
            if (slot != null) {
                plugin.input(layer = 30) { _, event ->
                    if (!event.isLMBDownEvent && !event.isRMBDownEvent) return@input null
                    visibleRows(rows, panel)
                        .firstOrNull {
                            // The hit area is 18 by 18 units, larger than the 12-unit box drawn,
                            // so clicks just beside the box still count. Either mouse button
                            // works.
                            event.x >= it.item.getRight() - 18f && event.x <= it.item.getRight()
                                && event.y >= it.item.getTop() - 18f && event.y <= it.item.getTop()
                        }
                        ?.let { UiCommand.ToggleWeaponFavorite(slot, it.spec.weaponId) }
                }
            }

            // Shift + left click anywhere on a row toggles the favorite.
            if (slot != null) {
                plugin.input(layer = OverlayLayers.ROW_ACTION) { _, event ->
                    if (!event.isLMBDownEvent || !event.isShiftDown) return@input null
                    visibleRows(rows, panel)
                        .firstOrNull { contains(it.item, event.x, event.y) }
                        ?.let { UiCommand.ToggleWeaponFavorite(slot, it.spec.weaponId) }
                }
            }
        }
        /**
         * The negative offset of one list height moves the list-sized overlay down from above the
         * list so that it covers the list.
         */
        overlay.position.aboveLeft(frame.list, -frame.list.getHeight())
    }

    private fun visibleRows(rows: List<WeaponRow>, viewport: UIComponentAPI): List<WeaponRow> =
        rows.filter {
            // A row counts as visible when any part of it overlaps the viewport, touching edges
            // included.
            it.item.getRight() >= viewport.getLeft()
                && it.item.getLeft() <= viewport.getRight()
                && it.item.getTop() >= viewport.getBottom()
                && it.item.getBottom() <= viewport.getTop()
        }

    private fun drawSimilarityBoundary(
        boundary: UIComponentAPI?,
        itemWidth: Float?,
        columns: Int,
        viewport: UIComponentAPI,
        alpha: Float
    ) {
        val item = boundary ?: return
        // The divider is drawn only while the boundary row's top edge lies vertically within the
        // viewport.
        if (item.getTop() in viewport.getBottom()..viewport.getTop()) {
            GL11.glColor4f(0.3f, 0.8f, 0.5f, alpha)
            GL11.glRectf(
                viewport.getLeft(),
                item.getTop() - 2f,
                (viewport.getLeft() + (itemWidth ?: item.getWidth()) * columns).coerceAtMost(viewport.getRight()),
                item.getTop()
            )
        }
    }

}
