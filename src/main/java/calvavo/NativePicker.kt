/*
 * Keeps per-dialog picker state in weak maps keyed by UI objects, so entries disappear once a
 * dialog is no longer referenced. It also locates the weapon in a slot, or the ship carrying a
 * wing, by searching panel trees. Filter refreshes are only queued by requestFiltersChanged or
 * refreshOpenPickers, and run later when flushRequestedFilters is called. Both lookups gather the
 * dialog and up to ten ancestors, walk each one's descendant panels, and read each panel's single
 * ShipAPI field.
 */
package calvavo

import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.WeaponSlotAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.ui.GameAccess
import calvavo.ui.getChildrenCopy
import calvavo.ui.getParent
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

@Suppress("UNCHECKED_CAST")
object NativePicker {

    const val VANILLA_SOURCE_ID = "__calvavo_vanilla__"

    private val baselines = WeakHashMap<UIPanelAPI, Dimensions>()
    private val laidOutList = WeakHashMap<UIPanelAPI, WeakReference<UIComponentAPI>>()
    private val orderSignatures = WeakHashMap<UIComponentAPI, Int>()
    private val nativeListWidths = WeakHashMap<UIPanelAPI, Float>()

    // Filter refreshes are requested per dialog and run later in one pass by flushRequestedFilters.
    private val pendingRefresh = WeakHashMap<UIPanelAPI, Boolean>()
    fun refreshOpenPickers() {
        // Only dialogs already recorded in laidOutList are queued.
        val target = laidOutList.keys.toList()
        target.forEach(::requestFiltersChanged)
    }

    fun requestFiltersChanged(dialog: UIPanelAPI) {
        pendingRefresh[dialog] = true
    }
    fun flushRequestedFilters(): Boolean {
        // The keys are copied and the map cleared before any refresh runs. A request made during
        // filtersChanged therefore waits for the next flush instead of being wiped by the clear.
        val work = pendingRefresh.keys.toList()
        pendingRefresh.clear()
        // Each dialog is wrapped in its own runCatching, so one failure does not skip the rest.
        work.forEach { runCatching { filtersChanged(it) } }
        // True whenever something was queued, even if every refresh threw.
        return work.isNotEmpty()
    }

    // The sidebar's scroll offset, remembered by the dialog that owns it.
    private val sidebarScroll = WeakHashMap<UIPanelAPI, Float>()
    fun rememberSidebarScroll(dialog: UIPanelAPI, offset: Float) { sidebarScroll[dialog] = offset }
    /**
     * Falls back to 0f for a dialog with no remembered offset.
     */
    fun sidebarScroll(dialog: UIPanelAPI): Float = sidebarScroll[dialog] ?: 0f

    /** Walks a panel's descendants breadth-first, bounding the depth and skipping panels already visited. */
    fun descendants(root: UIPanelAPI, depthLimit: Int = 16): List<UIPanelAPI> {
        val queue = ArrayDeque<Pair<UIPanelAPI, Int>>().apply { add(root to 0) }
        // Identity-based, so panels are told apart by reference and not by equals.
        val seen = Collections.newSetFromMap(IdentityHashMap<UIPanelAPI, Boolean>())
        val found = mutableListOf<UIPanelAPI>()
        while (queue.isNotEmpty()) {
            val (panel, depth) = queue.removeFirst()
            // Duplicates are dropped when dequeued, not when enqueued, so a panel reached twice is
            // listed once.
            if (!seen.add(panel)) continue
            found += panel
            // With the default limit of 16, a panel at depth 16 is included but its children are
            // not queued.
            if (depth < depthLimit) getChildrenCopy(panel).filterIsInstance<UIPanelAPI>().forEach { queue.add(it to depth + 1) }
        }
        return found
    }
    /**
     * The value of the single non-static field of [target] holding a [type], or null when
     * there is none or there are several distinct instances.
     */
    fun <T : Any> fieldValue(target: Any, type: Class<T>): T? {
        // Static fields and fields whose read throws are dropped. Two fields holding the same
        // object count as one value, while two different objects give null.
        val values = with(GameAccess) { target.getFieldsMatching(type = type, includeSuper = true) }.filter { !it.isStatic }.mapNotNull { f -> runCatching { f.get(target) }.getOrNull() }.filter(type::isInstance).distinctBy(System::identityHashCode)
        return values.singleOrNull()?.let(type::cast)
    }
    /**
     * The weapon mounted in [slot], searched for in the panels around [dialog] and its
     * parents. Null when the slot has no id or no weapon in those panels sits in it.
     */
    fun installedWeapon(dialog: UIPanelAPI, slot: WeaponSlotAPI?): WeaponAPI? {
            // A null slot, or an id read that throws, ends the search with null.
            val slotId = runCatching { slot?.id }.getOrNull() ?: return null
            val roots = mutableListOf<Any>(dialog)
            var parent: Any? = dialog
            // Each step tries getDialogParent by reflection first and then getParent. Once both
            // give null, parent stays null and nothing more is added.
            repeat(10) {
                parent = runCatching { parent?.let { GameAccess.invoke(it, "getDialogParent") } }.getOrNull()
                    ?: runCatching { (parent as? UIComponentAPI)?.getParent() }.getOrNull()
                parent?.let(roots::add)
            }
            // The sequence is lazy, so the search stops at the first weapon whose slot id matches.
            // The dialog's own panels are checked before its ancestors.
            return roots.asSequence().flatMap { root -> (root as? UIPanelAPI)?.let { descendants(it) }.orEmpty().asSequence() }.flatMap { panel -> fieldValue(panel, ShipAPI::class.java)?.allWeapons.orEmpty().asSequence() }.distinctBy(System::identityHashCode).firstOrNull { weapon ->
                runCatching { weapon.slot?.id == slotId }.getOrDefault(false)
            }
        }

    /**
     * The ship in the panels around [dialog] and its parents whose variant carries the wing
     * [expected]. Null when the wing has no id or no such ship is found.
     */
    fun installedWingCarrier(dialog: UIPanelAPI, expected: FighterWingSpecAPI?): ShipAPI? {
        // Unlike the slot id, a blank wing id is also rejected.
        val expectedId = runCatching { expected?.id }.getOrNull()?.takeIf { it.isNotBlank() } ?: return null
        val roots = mutableListOf<Any>(dialog)
        var parent: Any? = dialog
        repeat(10) {
            parent = runCatching { parent?.let { GameAccess.invoke(it, "getDialogParent") } }.getOrNull()
                ?: runCatching { (parent as? UIComponentAPI)?.getParent() }.getOrNull()
            parent?.let(roots::add)
        }
        // Matches a ship if its variant's wings list contains the expected id. A null variant
        // counts as no wings.
        return roots.asSequence().flatMap { root -> (root as? UIPanelAPI)?.let { descendants(it) }.orEmpty().asSequence().map { panel -> fieldValue(panel, ShipAPI::class.java) } }.filterIsInstance<ShipAPI>().distinctBy(System::identityHashCode).firstOrNull { ship ->
                runCatching { (ship.variant?.wings ?: emptyList()).contains(expectedId) }.getOrDefault(false)
            }
    }
}
