/*
 * Draws coloured bars over hullmod rows in a table and lets Ctrl- or Shift-clicks toggle blacklist
 * or favourite marks. install attaches one full-size custom panel per dialog, driven by a
 * PickerOverlay. Its render callback rebuilds the clipped visible rows each frame and draws the
 * marks, and its input callback reuses those rows to turn a modified click into a
 * ToggleHullModMark command. The command handler updates HullModPreferences, and requestRefresh
 * copies the preference sets into the shared HullModState before calling the caller's refresh.
 */
package calvavo

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.loading.HullModSpecAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlin.math.max
import kotlin.math.min
import org.lwjgl.opengl.GL11
import calvavo.ui.GameWindowLayout
import calvavo.ui.LayoutDefinitions
import calvavo.ui.LayoutRect
import calvavo.ui.NativeTableAdapter
import calvavo.ui.OverlayLayers
import calvavo.ui.PickerOverlay
import calvavo.ui.ResponsiveMetrics
import calvavo.ui.UiCommand
import calvavo.ui.VisibleRow
import calvavo.ui.bottom
import calvavo.ui.fillParent
import calvavo.ui.getHeight
import calvavo.ui.getWidth
import calvavo.ui.left
import calvavo.ui.right
import calvavo.ui.top

object HullModMarkOverlay {
    /**
     * Both the dialog key and the overlay value are held weakly, so this map keeps neither alive;
     * a cleared reference makes install build a new overlay.
     */
    private val installed = WeakHashMap<UIPanelAPI, WeakReference<CustomPanelAPI>>()

    fun install(dialog: UIPanelAPI, table: UIPanelAPI, state: HullModState, refresh: () -> Unit) {
        // An overlay that already exists for this dialog is only resized to fit it, so repeated
        // install calls never stack overlays.
        val existing = installed[dialog]?.get()
        if (existing != null) {
            existing.fillParent(dialog)
            return
        }

        // Shared by the render and input closures: render replaces it every frame, and input reads
        // the rows from the last frame.
        var rows: List<VisibleRow<String>> = emptyList()
        val plugin = PickerOverlay().apply {
            commandHandler = handler@{ command ->
                val toggle = command as? UiCommand.ToggleHullModMark ?: return@handler false
                when (toggle.mark) {
                    HullModMark.BLACKLIST -> HullModPreferences.toggleBlacklist(toggle.hullmodId)
                    HullModMark.FAVORITE -> HullModPreferences.toggleFavorite(toggle.hullmodId)
                }
            }
            // The preference sets are copied into state here, so renderMarks sees the new marks
            // once the caller refreshes.
            requestRefresh = {
                state.blacklistedIds = HullModPreferences.blacklistIds
                state.favoriteIds = HullModPreferences.favoriteIds
                refresh()
            }
            render(OverlayLayers.DECORATION) { context, alpha ->
                rows = visibleRows(table)
                renderMarks(table, rows, state, alpha, context.mouseX, context.mouseY)
            }
            // Ctrl+click blacklists a hullmod, Shift+click marks it as a favorite.
            input(OverlayLayers.ROW_ACTION) { _, event ->
                if (!event.isLMBDownEvent || (!event.isCtrlDown && !event.isShiftDown)) return@input null
                // Before the first frame has rendered the list is still empty, so it is computed
                // on demand.
                if (rows.isEmpty()) rows = visibleRows(table)
                // A click outside every visible row returns null, so the event is not consumed.
                val row = rows.firstOrNull { it.contains(event.x.toFloat(), event.y.toFloat()) }
                    ?: return@input null
                UiCommand.ToggleHullModMark(
                    row.value,
                    if (event.isCtrlDown) HullModMark.BLACKLIST else HullModMark.FAVORITE
                )
            }
        }
        val overlay = Global.getSettings().createCustom(
            dialog.getWidth(),
            dialog.getHeight(),
            plugin
        )
        // The panel is assigned after creation because createCustom needs the plugin first.
        plugin.panel = overlay
        dialog.addComponent(overlay)
        overlay.position.inTL(0f, 0f)
        installed[dialog] = WeakReference(overlay)
    }

    internal fun visibleRows(table: UIPanelAPI): List<VisibleRow<String>> {
        val viewport = NativeTableAdapter.viewport(table)
        // A viewport with zero or inverted width or height yields no rows.
        if (viewport.right <= viewport.left || viewport.top <= viewport.bottom) return emptyList()

        return NativeTableAdapter.rows(table).mapNotNull { row ->
            val component = row as? UIComponentAPI ?: return@mapNotNull null
            // Rows that are not components, or whose data is not a hullmod spec, are skipped.
            val id = (NativeTableAdapter.data(row) as? HullModSpecAPI)?.id ?: return@mapNotNull null
            // Clip the row to the visible part of the table.
            val left = max(component.left, viewport.left)
            val right = min(component.right, viewport.right)
            val bottom = max(component.bottom, viewport.bottom)
            val top = min(component.top, viewport.top)
            // Example: a row spanning 100..130 in a viewport whose bottom is 120 clips to 120..130
            // (height 10); a row scrolled fully out has top <= bottom and is dropped.
            if (right <= left || top <= bottom) return@mapNotNull null
            VisibleRow(id, LayoutRect(left, bottom, right - left, top - bottom))
        }
    }

    /**
     * Parses RRGGBB hex into 0..1 components, e.g. "FF8000" gives 1.0, about 0.502 and 0.0; a
     * leading '#' makes toInt throw.
     */
    private fun color(hex: String): FloatArray {
        val value = hex.toInt(16)
        return floatArrayOf(
            ((value shr 16) and 0xFF) / 255f,
            ((value shr 8) and 0xFF) / 255f,
            (value and 0xFF) / 255f
        )
    }

    internal fun renderMarks(
        table: UIPanelAPI,
        rows: List<VisibleRow<String>>,
        state: HullModState,
        alpha: Float,
        mouseX: Float,
        mouseY: Float
    ) {
        // With nothing marked, the GL state setup is skipped entirely.
        if (state.favoriteIds.isEmpty() && state.blacklistedIds.isEmpty()) return

        val viewport = NativeTableAdapter.viewport(table)
        if (viewport.right <= viewport.left || viewport.top <= viewport.bottom) return
        val window = GameWindowLayout.resolve(Global.getSettings())
        val metrics = ResponsiveMetrics.forScreen(window.width, window.height)
        val inset = LayoutDefinitions.hullModMarkInset * metrics.scale
        val width = LayoutDefinitions.hullModMarkWidth * metrics.scale
        val favoriteColor = color(LayoutDefinitions.hullModMarkFavoriteColor)
        val blacklistColor = color(LayoutDefinitions.hullModMarkBlacklistColor)

        // All attributes are saved so that the texture, blend and colour changes are undone in
        // finally, even if drawing throws.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS)
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D)
            GL11.glEnable(GL11.GL_BLEND)
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
            rows.forEach { visibleRow ->
                val id = visibleRow.value
                // Blacklist is tested first, so an id in both sets draws as blacklisted; unmarked
                // ids draw nothing.
                val mark = when (id) {
                    in state.blacklistedIds -> HullModMark.BLACKLIST
                    in state.favoriteIds -> HullModMark.FAVORITE
                    else -> return@forEach
                }
                val base = if (mark == HullModMark.BLACKLIST) blacklistColor else favoriteColor
                val left = visibleRow.bounds.x + inset
                val rowBottom = visibleRow.bounds.y
                val rowTop = visibleRow.bounds.y + visibleRow.bounds.height
                if (rowTop <= rowBottom) return@forEach
                val desiredHeight = (rowTop - rowBottom) * LayoutDefinitions.hullModMarkHeightRatio
                // The bar is centred vertically: for a row spanning 100..130 with a ratio of 0.5,
                // desiredHeight is 15 and bottom is 107.5.
                val bottom = rowBottom + (rowTop - rowBottom - desiredHeight) / 2f
                // Non-finite mouse coordinates count as not hovering.
                val hovered = mouseX.isFinite() && mouseY.isFinite() && visibleRow.contains(mouseX, mouseY)
                val brightness = if (hovered) LayoutDefinitions.hullModMarkHoverBrightness else 1f
                // Only the right edge needs clamping, because left already comes from bounds that
                // were clipped to the viewport.
                val rowRight = min(left + width, viewport.right)
                if (rowRight <= left) return@forEach

                // Dark outline behind the mark, kept inside the viewport and the row.
                val outline = metrics.scale.coerceAtLeast(1f)
                GL11.glColor4f(0f, 0f, 0f, alpha * if (hovered) 0.65f else 0.48f)
                GL11.glRectf(
                    max(viewport.left, left - outline),
                    max(rowBottom, bottom - outline),
                    min(viewport.right, rowRight + outline),
                    min(rowTop, bottom + desiredHeight + outline)
                )
                // Hover brightness can push a channel past 1, so each channel is capped.
                GL11.glColor4f(
                    (base[0] * brightness).coerceAtMost(1f),
                    (base[1] * brightness).coerceAtMost(1f),
                    (base[2] * brightness).coerceAtMost(1f),
                    alpha * if (hovered) 1f else LayoutDefinitions.hullModMarkIdleAlpha
                )
                if (mark == HullModMark.BLACKLIST) {
                    // Blacklisted hullmods get a split bar.
                    val gap = min(desiredHeight * 0.18f, 3f * metrics.scale)
                    val center = bottom + desiredHeight / 2f
                    GL11.glRectf(left, bottom, rowRight, center - gap / 2f)
                    GL11.glRectf(left, center + gap / 2f, rowRight, bottom + desiredHeight)
                } else {
                    GL11.glRectf(left, bottom, rowRight, bottom + desiredHeight)
                }
            }
        } finally {
            GL11.glPopAttrib()
        }
    }
}
