/*
 * Rearranges and manages a native item picker dialog: it reorders the rows of a native list,
 * restores the dialog's size when filters change, places the dialog at a screen edge and keeps it
 * above other panels, and drives the native filter and availability buttons. Shared state lives in
 * three weak maps, so entries go away once their dialog or list is no longer referenced. reorder
 * skips work when the list's stored signature matches the new arrangement, and filtersChanged
 * clears all signatures so the next reorder lays the list out again.
 */
package calvavo

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.IdentityHashMap
import java.util.WeakHashMap
import calvavo.ui.GameAccess
import calvavo.ui.NativePanelTree
import calvavo.ui.ResponsiveMetrics
import calvavo.ui.bottom
import calvavo.ui.childrenCopy
import calvavo.ui.height
import calvavo.ui.left
import calvavo.ui.parent
import calvavo.ui.width

object NativePicker {

    // original dialog geometry, keyed by the weak dialog key
    private val baselines = WeakHashMap<UIPanelAPI, Dimensions>()
    /** The list the spec order was last laid out into, keyed by the weak dialog key. */
    private val laidOutList = WeakHashMap<UIPanelAPI, WeakReference<UIComponentAPI>>()
    /**
     * A content signature of the order last written to each native list, keyed by the list itself,
     * so an arrangement that was already applied is not cleared and re-added again.
     */
    private val orderSignatures = WeakHashMap<UIComponentAPI, Int>()

    /**
     * Reorder items the native row renderer created. Items are matched by reference against the
     * entries' specs, queued in the user's order, and re-`addItem`d after a `clear()`. Items without
     * a spec go after the ordered ones, in their original relative order.
     */
    fun <T> reorder(
        list: UIComponentAPI,
        original: List<Entry<T>>,
        ordered: List<T>,
        itemWidth: Float? = null,
    ) {
        // Each spec maps to a FIFO queue of its components, matched by identity. For example,
        // entries A(s1), B(s2), C(s1) and D(no spec) with ordered [s2, s1, s1] give B, A, C, D.
        val queues = IdentityHashMap<Any, ArrayDeque<Any?>>()
        for (e in original) e.spec?.let { queues.getOrPut(it) { ArrayDeque() }.add(e.component) }
        // the order the items will be (re-)laid-out in
        val inOrder = mutableListOf<Any?>()
        // A spec missing from original adds nothing. An item whose spec appears in ordered fewer
        // times than it has items, or not at all, stays queued and is not re-added after the
        // clear.
        ordered.forEach { s -> queues[s]?.pollFirst()?.let { inOrder += it } }
        original.filter { it.spec == null }.forEach { inOrder += it.component }

        // Content signature of this exact arrangement (+ width): an identical one was already
        // applied to this list, so there is nothing to change.
        var sig = 1
        // The hash uses component identity, so the same components in the same order give the same
        // value on every call.
        for (o in inOrder) sig = 31 * sig + System.identityHashCode(o)
        // The width is scaled by 10 and truncated, so 120.34 and 120.38 both contribute 1203 and
        // count as the same arrangement.
        sig = 31 * sig + (itemWidth?.let { (it * 10f).toInt() } ?: 0)
        // Returning here, before the clear, leaves an already applied arrangement untouched on
        // repeated calls.
        if (orderSignatures[list] == sig) return
        orderSignatures[list] = sig

        // Re-add the native row items, keeping each item at the wanted width around its addItem.
        if (itemWidth != null) GameAccess.invoke(list, "setItemWidth", itemWidth)
        // Items are re-added in a single pass after clearing, so inOrder alone decides the final
        // row order.
        GameAccess.invoke(list, "clear")
        for (c in inOrder) {
            // Widths of 1 or less are not forced onto items, and items already within 0.1 of the
            // target are left as they are.
            if (itemWidth != null && c is UIComponentAPI && itemWidth > 1f
                && kotlin.math.abs(c.width - itemWidth) > 0.1f
            ) c.position.setSize(itemWidth, c.height)
            GameAccess.invoke(list, "addItem", c)
            if (itemWidth != null && c is UIComponentAPI && itemWidth > 1f
                && kotlin.math.abs(c.width - itemWidth) > 0.1f
            ) c.position.setSize(itemWidth, c.height)
        }

        recomputeListLayout(list)
    }

    /**
     * After a [reorder], force the list's parent panel and the list itself to recompute their
     * layout. Failures are ignored.
     */
    fun recomputeListLayout(list: UIComponentAPI) {
        // Each lookup and recompute is wrapped separately, so a failure on the parent still lets
        // the list itself recompute.
        val panel = runCatching { list.parent }.getOrNull()
        panel?.let { runCatching { GameAccess.invoke(it.position, "recompute") } }
        runCatching { GameAccess.invoke(list.position, "recompute") }
    }

    /** A filter change invalidated the dialog's list: drop the layout dedup caches, restore the
     *  dialog's original size and tell the dialog that its filters changed. */
    fun filtersChanged(dialog: UIPanelAPI) {
        // Only this dialog's entry is dropped here, but the next line clears the signatures of
        // every list.
        laidOutList.remove(dialog)
        // the filter changed the arrangement, so clear the content signatures and let the next
        // lay-out apply it once
        orderSignatures.clear()
        // If no baseline was stored for this dialog, the size is left unchanged and only the
        // filter notification is sent.
        baselines[dialog]?.let { b ->
            b.widthField.set(dialog, b.width); b.heightField.set(dialog, b.height)
            GameAccess.invoke(dialog, "setSize", b.width, b.height)
            (GameAccess.invoke(dialog, "getInnerPanel") as? UIPanelAPI)?.position
                ?.setSize(b.innerWidth, b.innerHeight)
        }
        GameAccess.invoke(dialog, "notifyFilterChanged")
    }

    /** Center the dialog vertically at the left or right screen edge, inset by the screen padding. */
    fun positionOnScreen(dialog: UIPanelAPI, toLeft: Boolean = false) {
        // While CtrlState.held is set the dialog is not moved.
        if (CtrlState.held) return
        val settings = Global.getSettings()
        val screenWidth = settings.screenWidth
        val metrics = ResponsiveMetrics.forScreen(screenWidth, settings.screenHeight)
        // The inset never exceeds the free horizontal space. With a 1920 screen, a 1900 dialog and
        // padding 40 the inset is 20, so the right-side center is 1920 - 20 - 950 = 950.
        val edgeInset = minOf(metrics.padding, (screenWidth - dialog.width).coerceAtLeast(0f))
        val centerX = if (toLeft) dialog.width / 2f + edgeInset
        else screenWidth - edgeInset - dialog.width / 2f
        val centerY = settings.screenHeight / 2f
        // Without a dialog parent there is no reference point, so the dialog stays where it is.
        val parent = GameAccess.invoke(dialog, "getDialogParent") as? UIComponentAPI ?: return
        // the position is relative to the dialog parent and anchored at the dialog's center
        GameAccess.invoke(
            dialog.position.inBL(centerX - parent.left, centerY - parent.bottom),
            "setAlignThis", -0.5f, -0.5f,
        )
    }

    /** Keep the picker dialog and its inner panel above the other panels. */
    fun keepPickerOnTop(dialog: UIPanelAPI) {
        if (CtrlState.held) return
        // The tree is updated first, then the inner panel is promoted and the dialog is promoted
        // last.
        NativePanelTree.keepOnTop(dialog)
        runCatching { GameAccess.invoke(dialog, "getInnerPanel") as? UIPanelAPI }.getOrNull()
            ?.let { keepPickerOnTopPromote(it) }
        keepPickerOnTopPromote(dialog)
    }

    /** Check every enabled button of the native filter group (the first child of the inner panel
     *  that has a two-argument `setChecked`). */
    fun resetNativeFilters(dialog: UIPanelAPI) {
        val inner = GameAccess.invoke(dialog, "getInnerPanel") as? UIPanelAPI ?: return
        // If no child has a two-argument setChecked, or the match is not a panel, nothing is
        // checked.
        val group = inner.childrenCopy.firstOrNull {
            GameAccess.getMethodsMatching(it, "setChecked", 2).isNotEmpty()
        } as? UIPanelAPI ?: return
        group.childrenCopy.filterIsInstance<ButtonAPI>()
            .filter { it.isEnabled }
            .forEach { it.setChecked(true) }
    }

    /**
     * Hide the native filter panel by zeroing the opacity of the panel, of its sub-panels up to
     * six levels deep and of their direct children.
     */
    fun hideNativeFilters(filterPanel: UIComponentAPI) {
        // The panel's own opacity is zeroed even when it is not a UIPanelAPI and has no children
        // to walk.
        filterPanel.setOpacity(0f)
        val root = filterPanel as? UIPanelAPI ?: return
        for (node in descendants(root, 6)) {
            node.setOpacity(0f)
            for (child in node.childrenCopy) child.setOpacity(0f)
        }
    }

    /** Check the availability entries matching [mode]; they sit at filter indices 3 to 5. */
    fun setAvailability(filterPanel: UIComponentAPI, mode: Availability) {
        for (index in 0 until 3) {
            // ALL checks all three entries. BLACK_MARKET checks only filter index 5 and unchecks 3
            // and 4.
            val checked = mode == Availability.ALL || when (mode) {
                Availability.INVENTORY -> index == 0
                Availability.PUBLIC_MARKET -> index == 1
                Availability.BLACK_MARKET -> index == 2
                else -> false
            }
            GameAccess.invoke(filterPanel, "setChecked", index + 3, checked)
        }
    }

    /**
     * With fewer than three buttons in the subtree the list is shorter, and each button counts
     * once even if it is reached more than once.
     */
    private fun availabilityButtons(filterPanel: UIComponentAPI): List<ButtonAPI> {
        val root = filterPanel as? UIPanelAPI ?: return emptyList()
        // the availability buttons are the last 3 distinct buttons in the panel's subtree
        val buttons = descendants(root, 6)
            .flatMap { it.childrenCopy.filterIsInstance<ButtonAPI>() }
            .distinct()
            .takeLast(3)
        return buttons
    }

    /** Current enabled/disabled state of the availability entries in the filter panel.
     *  A missing entry reads as enabled. */
    fun availabilityEnabled(filterPanel: UIComponentAPI): BooleanArray {
        val buttons = availabilityButtons(filterPanel)
        // Index 0 to 2 follow the order of the buttons found, so a short list leaves the trailing
        // entries reading as enabled.
        return BooleanArray(3) { buttons.getOrNull(it)?.isEnabled ?: true }
    }
}
