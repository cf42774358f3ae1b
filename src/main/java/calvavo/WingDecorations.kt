/*
 * Decorates a native fighter wing picker with favorite outlines and a shift-click favorite toggle.
 * Rows pairing each list component with its wing spec are gathered once, then an overlay the size
 * of the list is added to its parent. Rendering outlines visible rows whose id is in the state's
 * favorite set. Input turns a click on a visible row into a toggle command, which the handler
 * applies to the stored favorites.
 */
package calvavo

import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import org.lwjgl.opengl.GL11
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

object WingDecorations {
  private data class WingRow(val item: UIComponentAPI, val spec: FighterWingSpecAPI)

  fun attach(frame: NativePicker.Frame, state: WingState) {
    /**
     * Entries lacking a UI component or a spec are skipped.
     */
    val rows = NativePicker.entries(frame.list, FighterWingSpecAPI::class.java)
      .mapNotNull { entry ->
        val item = entry.component as? UIComponentAPI ?: return@mapNotNull null
        WingRow(item, entry.spec ?: return@mapNotNull null)
      }
    /**
     * Without rows, no overlay is attached.
     */
    if (rows.isEmpty()) return
    val parent = getParent(frame.list) ?: return
    parent.attachOverlay(getWidth(frame.list), getHeight(frame.list)) { panel, plugin ->
      plugin.commandHandler = handler@{ command ->
        val toggle = command as? UiCommand.ToggleWingFavorite ?: return@handler false
        FavoriteWeapons.setWingFavorite(toggle.wingId, !FavoriteWeapons.isWingFavorite(toggle.wingId))
        true
      }
      plugin.requestRefresh = { NativePicker.requestFiltersChanged(frame.dialog) }
      // Outline favorite wings that are currently scrolled into view
      plugin.render { _, alpha ->
        visibleRows(rows, panel)
          .filter { state.favoriteWingIds.contains(it.spec.id) }
          .forEach {
            GL11.glColor4f(1f, 0.72f, 0.2f, alpha * 0.9f)
            // The outline is inset by one unit on every side so it sits inside the row.
            drawBorder(getLeft(it.item) + 1f, getBottom(it.item) + 1f, getRight(it.item) - 1f, getTop(it.item) - 1f)
          }
      }
      // Shift + left click on a visible wing toggles its favorite state
      plugin.input { _, event ->
        if (event.isLMBDownEvent && event.isShiftDown) {
          visibleRows(rows, panel).firstOrNull { contains(it.item, event.x, event.y) }
            ?.let { UiCommand.ToggleWingFavorite(it.spec.id) }
        } else null
      }
    }.position.aboveLeft(frame.list, -getHeight(frame.list))
  }

  private fun visibleRows(rows: List<WingRow>, viewport: UIComponentAPI): List<WingRow> =
    rows.filter {
      // Any overlap counts, edges included, so partly scrolled rows still get outlines and clicks.
      getRight(it.item) >= getLeft(viewport) && getLeft(it.item) <= getRight(viewport) &&
        getTop(it.item) >= getBottom(viewport) && getBottom(it.item) <= getTop(viewport)
    }
}
