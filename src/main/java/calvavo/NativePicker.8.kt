/*
 * Finds, by reflection, the game's native item list and filter panel inside a picker dialog, reads
 * which availability filter is chosen, and changes the list's column count by probing its int
 * fields. frame must run before the rest of the per-dialog state is meaningful. It records, in
 * weak maps keyed by dialog, the list it laid out and the list's first-seen width. The remaining
 * helpers read glow faders to tell hover state, pick the weapon nearest the mouse, and raise
 * PickerPart panels.
 */
package calvavo

import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import calvavo.ui.GameAccess
import calvavo.ui.GameAccess.getFieldsMatching
import calvavo.ui.GameAccess.getMethodsMatching
import calvavo.ui.NativePanelTree
import calvavo.ui.PickerPart
import calvavo.ui.centerX
import calvavo.ui.centerY
import calvavo.ui.getChildrenCopy
import calvavo.ui.width

object NativePicker {
    private const val FILTER_INV = 3
    private const val FILTER_BS = 5
    /**
     * Weak keys and a weak value let closed dialogs and discarded lists be collected. frame
     * compares this entry against the current list to skip re-layout.
     */
    private val laidOutList = WeakHashMap<UIPanelAPI, WeakReference<UIComponentAPI>>()
    /**
     * Holds only the width seen on a dialog's first frame, so later resizing by the picker does
     * not overwrite it.
     */
    private val nativeListWidths = WeakHashMap<UIPanelAPI, Float>()

    fun availabilityMode(filterPanel: UIComponentAPI): Availability {
        // Only a result equal to true counts as checked. Indices 3, 4 and 5 map in order to
        // inventory, public market and black market.
        val selected = (FILTER_INV..FILTER_BS).map { index ->
            GameAccess.invoke(filterPanel, "isChecked", index) == true
        }
        // Anything but exactly one checked box falls back to ALL. For example, 3 and 5 both
        // checked gives a count of 2 and so ALL, while only 4 checked gives [false, true, false],
        // index 1, and PUBLIC_MARKET.
        if (selected.count { it } != 1) return Availability.ALL
        return when (selected.indexOf(true)) {
            0 -> Availability.INVENTORY
            1 -> Availability.PUBLIC_MARKET
            else -> Availability.BLACK_MARKET
        }
    }

    fun setListColumns(list: UIComponentAPI, columns: Int) {
        // The cast throws if getColumns returns anything but an Int.
        val oldCount = GameAccess.invoke(list, "getColumns") as Int
        if (oldCount == columns) return
        val fields = list.getFieldsMatching(
            type = Int::class.java, includeInherited = true
        ).filter { !it.isStatic }
        // Try each int field until the list reports the new column count; restore the others.
        for (field in fields) {
            val previous = field.get(list)
            var accepted = false
            try {
                field.set(list, columns)
                accepted = GameAccess.invoke(list, "getColumns") == columns
                if (accepted) return
            } finally {
                // This also runs when invoke throws, so a failed probe leaves the field as it was.
                // A successful return keeps the new value because accepted is true.
                if (!accepted) field.set(list, previous)
            }
        }
        // Reached only after every non-static int field has been tried and restored.
        error("The native list's column field was not found")
    }

    fun frame(dialog: UIPanelAPI): Frame? {
        val inner = GameAccess.invoke(dialog, "getInnerPanel") as? UIPanelAPI ?: return null
        val list = discoverList(inner) ?: return null
        val innerMarkers = getChildrenCopy(inner)
            .filter { it is CustomPanelAPI && it.plugin is PickerPart }
        val dialogMarkers = getChildrenCopy(dialog)
            .filter { it is CustomPanelAPI && it.plugin is PickerPart }
        val markers = innerMarkers + dialogMarkers
        // Markers with the same recorded list mean the dialog is already laid out, so null tells
        // the caller to do nothing. Otherwise the stale markers are removed, ignoring removal
        // failures.
        if (markers.isNotEmpty()) {
            if (laidOutList[dialog]?.get() === list) return null
            for (marker in innerMarkers) runCatching { inner.removeComponent(marker) }
            for (marker in dialogMarkers) runCatching { dialog.removeComponent(marker) }
        }
        // If no filter panel exists, this returns null after any markers were already removed.
        val filters = discoverFilters(inner, list) ?: return null
        laidOutList[dialog] = WeakReference(list)
        // The list's width is recorded only the first time a dialog is framed.
        if (nativeListWidths.containsKey(dialog).not()) {
            nativeListWidths[dialog] = list.width
        }
        return Frame(dialog, inner, list, filters)
    }

    /**
     * Takes the first child, in child order, that has both zero-argument getItems and clear.
     */
    private fun discoverList(inner: UIPanelAPI): UIComponentAPI? = getChildrenCopy(inner).find { child ->
        child.getMethodsMatching("getItems", 0).isNotEmpty() &&
            child.getMethodsMatching("clear", 0).isNotEmpty()
    }

    private fun discoverFilters(inner: UIPanelAPI, list: UIComponentAPI): UIComponentAPI? =
        getChildrenCopy(inner).find { child ->
            child !== list && child.getMethodsMatching("setChecked", 2).isNotEmpty()
        }

    /** The native data column's own width, valid after [frame] has run once. */
    fun nativeListWidth(dialog: UIPanelAPI): Float = nativeListWidths[dialog] ?: 0f

    // Describes the glow fader state of a hovered refit weapon component.
    private fun hoveredWeaponHoverState(component: UIComponentAPI): String {
        val fader = runCatching { GameAccess.invoke(component, "getGlowFader") }.getOrNull()
            ?: return "unavailable"
        // Fading in is tested first, so a fader that reports both states reads as "fading_in". Any
        // failed call counts as not set.
        return if (runCatching { GameAccess.invoke(fader, "isFadingIn") as? Boolean }.getOrNull() == true) {
            "fading_in"
        } else if (runCatching { GameAccess.invoke(fader, "isFadedIn") as? Boolean }.getOrNull() == true) {
            "faded_in"
        } else {
            "inactive"
        }
    }

    // Picks the candidate whose component center is closest to the mouse.
    private fun nearestWeapon(
        mouseX: Float,
        mouseY: Float,
        candidates: List<Pair<UIComponentAPI, WeaponAPI>>
    ): Pair<UIComponentAPI, WeaponAPI>? = candidates.minByOrNull { (component, _) ->
        val dx = mouseX - component.centerX
        val dy = mouseY - component.centerY
        dx * dx + dy * dy
    }

    // True when a refit wing component's glow fader is fading or faded in.
    private fun hoveredWingHoverState(component: UIComponentAPI): Boolean {
        val fader = runCatching { GameAccess.invoke(component, "getGlowFader") }.getOrNull()
            ?: return false
        // A missing fader or a failed call yields false instead of throwing.
        return runCatching { GameAccess.invoke(fader, "isFadingIn") as? Boolean }.getOrNull() == true ||
            runCatching { GameAccess.invoke(fader, "isFadedIn") as? Boolean }.getOrNull() == true
    }

    // Keeps the picker's own panels above the host's other children.
    private fun promotePickerParts(host: UIPanelAPI) {
        // Parts keep the order in which the host lists its children.
        val parts = getChildrenCopy(host)
            .filterIsInstance<CustomPanelAPI>()
            .filter { it.plugin is PickerPart }
        NativePanelTree.keepOnTop(host, parts)
    }

}
