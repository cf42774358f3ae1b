/*
 * Keeps per-dialog picker state in weak maps keyed by UI objects, so entries disappear once a
 * dialog is no longer referenced. It also locates the weapon in a slot, or the ship carrying a
 * wing, by searching panel trees. Filter refreshes are only queued by requestFiltersChanged or
 * refreshOpenPickers, and run later when flushRequestedFilters is called. Both lookups gather the
 * dialog and up to ten ancestors, walk each one's descendant panels, and read each panel's single
 * ShipAPI field.
 *
 * Finds the ship being refitted and the fighter wing currently selected in the game's refit screen
 * by walking live UI objects through reflection. installedWing climbs up to ten parents from the
 * dialog, then takes the carrier from the first of those roots where refitShip finds a non-fighter
 * ship. It then searches refit-named panels for wing widgets whose glow is on. findNativeObjects
 * is the bounded breadth-first walk that both searches share.
 *
 * Pairs the UI components of a ship's refit display with the fitted weapons they stand for. It
 * first indexes the ship's weapons by slot id. It then walks breadth-first from the display and
 * the component-typed fields read from it, trying several GameAccess lookups to resolve each
 * component to a WeaponSlotAPI. A component is kept when that slot's id maps to a weapon. Lookup
 * failures are swallowed, so a component that can't be resolved is simply skipped.
 *
 * Picks which weapon on the refit screen lies under the mouse by testing each weapon slot panel
 * three ways and taking the nearest slot from the first group whose pick is not null. Panel
 * methods are reached by name through GameAccess, and each such call is wrapped, so a failure only
 * drops that slot from the group. When RefitSettings.dumpUiDiagnostics is set, all candidates and
 * each group's hits go to RFDebugLog.
 *
 * Finds the on-screen components of a refit panel that each stand for exactly one fighter wing
 * installed on the ship, then picks the one under the mouse. refitWingTargets seeds a
 * breadth-first queue with the panel's children and with UI components read from its reflected
 * fields whose type name ends in "UIPickerField". It then looks for a wing spec on each node, its
 * tooltip, its custom data and its button panel. hoveredRefitWing reruns that walk on every call
 * and narrows the result by hover state, bounds and distance. Reflective reads are wrapped in
 * runCatching, so a failure yields null rather than an exception.
 *
 * Finds the UI components under a dialog that show a given weapon or fighter wing spec, by walking
 * the component tree breadth-first and checking spec or weapon values read reflectively from each
 * component and its tooltip. The mounted variants merge those matches with components picked by
 * position and size relative to frame.inner and frame.list. Each walk keeps an identity-keyed
 * visited set and never descends into frame.list. containsMountedHeader hit-tests a point against
 * the header band, and entries pairs each list item with a typed value taken from its tooltip.
 *
 * Rearranges and manages a native item picker dialog: it reorders the rows of a native list,
 * restores the dialog's size when filters change, places the dialog at a screen edge and keeps it
 * above other panels, and drives the native filter and availability buttons. Shared state lives in
 * three weak maps, so entries go away once their dialog or list is no longer referenced. reorder
 * skips work when the list's stored signature matches the new arrangement, and filtersChanged
 * clears all signatures so the next reorder lays the list out again.
 *
 * Finds, by reflection, the game's native item list and filter panel inside a picker dialog, reads
 * which availability filter is chosen, and changes the list's column count by probing its int
 * fields. frame must run before the rest of the per-dialog state is meaningful. It records, in
 * weak maps keyed by dialog, the list it laid out and the list's first-seen width. The remaining
 * helpers read glow faders to tell hover state, pick the weapon nearest the mouse, and raise
 * PickerPart panels.
 *
 * Resizes a native picker dialog in place and places overlays on it. A Frame snapshots the dialog,
 * inner panel, list and filter geometry when it is built, and all later sizing is computed from
 * those snapshots. commitLayout stores a first-seen baseline per dialog, grows the dialog through
 * reflected float fields and setSize, then resizes and repositions the list and every component
 * added after it. mountOverlay attaches a custom panel at bounds measured from the inner panel.
 */
package calvavo

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.WeaponSlotAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.ui.DialogViewportContext
import calvavo.ui.GameAccess
import calvavo.ui.GameAccess.getFieldsMatching
import calvavo.ui.GameAccess.getMethodsMatching
import calvavo.ui.LayoutRect
import calvavo.ui.NativePanelTree
import calvavo.ui.PickerPart
import calvavo.ui.ResponsiveMetrics
import calvavo.ui.bottom
import calvavo.ui.centerX
import calvavo.ui.centerY
import calvavo.ui.childrenCopy
import calvavo.ui.contains
import calvavo.ui.getBottom
import calvavo.ui.getChildrenCopy
import calvavo.ui.getHeight
import calvavo.ui.getLeft
import calvavo.ui.getParent
import calvavo.ui.getRight
import calvavo.ui.getTop
import calvavo.ui.getWidth
import calvavo.ui.height
import calvavo.ui.left
import calvavo.ui.parent
import calvavo.ui.width
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.util.ArrayDeque
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

@Suppress("UNCHECKED_CAST")
object NativePicker {

    const val VANILLA_SOURCE_ID = "__calvavo_vanilla__"

    // original dialog geometry, keyed by the weak dialog key
    /**
     * Weak keys let a dialog's entry go once the dialog is collected; each dialog gets at most one
     * entry.
     */
    private val baselines = WeakHashMap<UIPanelAPI, Dimensions>()
    /** The list the spec order was last laid out into, keyed by the weak dialog key. */
    /**
     * Weak keys and a weak value let closed dialogs and discarded lists be collected. frame
     * compares this entry against the current list to skip re-layout.
     */
    private val laidOutList = WeakHashMap<UIPanelAPI, WeakReference<UIComponentAPI>>()
    /**
     * A content signature of the order last written to each native list, keyed by the list itself,
     * so an arrangement that was already applied is not cleared and re-added again.
     */
    private val orderSignatures = WeakHashMap<UIComponentAPI, Int>()
    /**
     * Holds only the width seen on a dialog's first frame, so later resizing by the picker does
     * not overwrite it.
     */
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

    /** Fighter wing the stock refit panel is mutating, found through the live dialog ancestry. */
    fun installedWing(dialog: UIPanelAPI): InstalledWing? {
        val roots = buildList<Any> {
            var current: Any? = dialog
            add(dialog)

            // Each step tries getDialogParent first and falls back to the component parent. Once
            // both yield null, current stays null and later steps add nothing.
            repeat(10) {
                current = runCatching {
                    current?.let { GameAccess.invoke(it, "getDialogParent") }
                }.getOrNull() ?: runCatching { (current as? UIComponentAPI)?.parent }.getOrNull()
                current?.let { add(it) }
            }
        }
        // Roots are tried nearest first, starting with the dialog itself. If no root yields a
        // ship, no wing is reported.
        val carrier = roots.asSequence()
            .mapNotNull { root -> refitShip(root) }

            .firstOrNull() ?: return null
        // Lit wings are deduplicated by id, so two widgets for one wing count once. If no wing or
        // several different wings are lit, that panel gives null and the next panel is tried.
        return roots.asSequence()
            .flatMap { root ->
                findNativeObjects(root, depthLimit = 6, nodeLimit = 1_000).asSequence()
            }

            .filterIsInstance<UIPanelAPI>()
            .distinctBy(System::identityHashCode)
            .filter { it.javaClass.name.contains("refit", ignoreCase = true) }
            .firstNotNullOfOrNull { panel ->
                refitWingTargets(panel, carrier)
                    .filter { (widget, _) ->
                        // A wing counts as selected while its glow is fading in or fully lit.
                        val fader = runCatching { GameAccess.invoke(widget, "getGlowFader") }.getOrNull()
                        runCatching { fader?.let { GameAccess.invoke(it, "isFadingIn") } as? Boolean }.getOrNull() == true ||
                            runCatching { fader?.let { GameAccess.invoke(it, "isFadedIn") } as? Boolean }.getOrNull() == true
                    }
                    .map { it.second }
                    .distinctBy { runCatching { it.id }.getOrNull() }
                    .singleOrNull()
                    ?.let { InstalledWing(it, carrier) }
            }
    }


    internal fun findNativeObjects(root: Any, depthLimit: Int, nodeLimit: Int): List<Any> {
        val queue = ArrayDeque<Pair<Any, Int>>().apply { add(root to 0) }
        // Membership is by identity, so reference cycles end the walk and objects that are equal
        // but distinct are still each visited.
        val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
        val results = mutableListOf<Any>()
        while (queue.isNotEmpty() && seen.size < nodeLimit) {
            val (value, depth) = queue.removeFirst()
            if (!seen.add(value)) continue
            results.add(value)
            // Nodes at the depth limit and plain values are recorded but never expanded.
            if (depth >= depthLimit || value is String || value is Number || value is Enum<*>) continue

            // Fields holding numbers, booleans or strings are skipped, and a field whose read
            // throws is dropped.
            val children: Sequence<Any?> = when (value) {
                is Collection<*> -> value.asSequence()
                is Map<*, *> -> value.values.asSequence()
                is Array<*> -> value.asSequence()
                else -> GameAccess.getFieldsMatching(value, includeProgrammaticName = true)
                    .asSequence()
                    .filter { GameAccess.get(it) !is Number && GameAccess.get(it) !is Boolean && GameAccess.get(it) !is String }
                    .mapNotNull { runCatching { GameAccess.get(it) }.getOrNull() }
            }
            // Only children whose class name starts with "com.fs." are queued. A java.util
            // collection is therefore walked only when it is the root.
            children.filterNotNull()
                .filter { it.javaClass.name.startsWith("com.fs.") }

                .forEach { queue.add(it to depth + 1) }
        }
        return results
    }

    /**
     * Ships of the fleet (with a fleet member) come first, then by hardpoint count, with
     * non-frigates ahead of frigates on ties because false sorts first. For example, a destroyer
     * and a frigate with 3 hardpoints each puts the destroyer first. A ship whose isFighter check throws is treated as a fighter and skipped.
     */
    fun refitShip(root: Any): ShipAPI? = findNativeObjects(root, depthLimit = 5, nodeLimit = 600).asSequence()
        .filterIsInstance<ShipAPI>()
        .distinctBy(System::identityHashCode)
        .sortedWith(RefitShipByFleetMember().thenByDescending { ship -> ship.allWeapons.count { it.slot.isHardpoint } }
            .thenBy { it.isFrigate })
        .firstOrNull { !(runCatching { it.isFighter }.getOrDefault(true)) }

    // Walks the UI tree under the display and pairs each sized component that resolves to a
    // fitted weapon slot with the ship's weapon in that slot.
    fun refitWeaponTargets(display: UIComponentAPI, ship: ShipAPI): List<Pair<UIComponentAPI, WeaponAPI>> {
        // A failing call or a null weapon list both become empty, so an unarmed ship returns an
        // empty result without touching the UI.
        val weapons = runCatching { ship.allWeapons ?: emptyList() }.getOrDefault(emptyList())
        if (weapons.isEmpty()) return emptyList()

        // Weapons with a null or blank slot id are dropped; if two weapons share an id, toMap
        // keeps the later one.
        val bySlot = weapons
            .mapNotNull { weapon -> runCatching { weapon.slot?.id }.getOrNull()?.takeIf { it.isNotBlank() }?.let { it to weapon } }
            .toMap()
        val queue = ArrayDeque<UIComponentAPI>()
        // Membership is by identity, so each component is visited once even if it overrides equals
        // or is reachable twice.
        val seen = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
        queue.add(display)
        // Components held in the display's fields are queued up front, so ones that aren't
        // reachable as panel children are still visited.
        GameAccess.getFieldsMatching(display, null, null, null, true)
            .asSequence()
            .filter { field -> UIComponentAPI::class.java.isAssignableFrom(field.type) }
            .mapNotNull { field -> runCatching { GameAccess.invoke(display, field.name) }.getOrNull() }
            .flatMap { value -> arrayOfNulls<Any>(1).apply { this[0] = value }.asSequence() }
            .filterIsInstance<UIComponentAPI>()
            .forEach { queue.add(it) }

        val result = mutableListOf<Pair<UIComponentAPI, WeaponAPI>>()
        while (queue.isNotEmpty()) {
            val component = queue.removeFirst()
            if (!seen.add(component)) continue

            val tooltip = runCatching { GameAccess.invoke(component, "getTooltip") }.getOrNull()
            val customData = runCatching { GameAccess.invoke(component, "getCustomData") }.getOrNull()
            val buttonSlot = runCatching {
                GameAccess.invoke(component, "getButtonPanel")?.let { panel -> GameAccess.invoke(panel, "getSlot") } as? WeaponSlotAPI
            }.getOrNull()
            // Try each known place the slot may hang off, in order of reliability.
            val slot = buttonSlot
                ?: customData as? WeaponSlotAPI
                ?: fieldValue(component, WeaponSlotAPI::class.java)
                ?: tooltip?.let { fieldValue(it, WeaponSlotAPI::class.java) }
                ?: customData?.let { findNativeObjects(it, 3, 64).filterIsInstance<WeaponSlotAPI>().distinctBy { item -> item.id }.singleOrNull() }
                ?: runCatching { GameAccess.invoke(display, "new", component) as? WeaponSlotAPI }.getOrNull()
                ?: customData?.let { runCatching { GameAccess.invoke(display, "new", it) as? WeaponSlotAPI }.getOrNull() }

            val weapon = slot?.let { runCatching { it.id }.getOrNull() }?.let(bySlot::get)
            // The display itself and components whose width or height is 1 or less are never
            // returned, but their children are still walked.
            if (weapon != null && component !== display && getWidth(component) > 1f && getHeight(component) > 1f) {
                result += component to weapon
            }

            (component as? UIPanelAPI)
                ?.let(::getChildrenCopy)
                ?.forEach(queue::add)
        }

        // Keeps only the first pair recorded for each component identity.
        return result.distinctBy { System.identityHashCode(it.first) }
    }

    /**
     * Returns the refit weapon whose slot is under the mouse.
     *
     * Slots whose native hover fader is fading or faded in are preferred, then slots whose
     * native button panel reports an exact hit, then slots whose rectangle contains the
     * mouse. Within each group the slot nearest to the mouse wins.
     */
    fun hoveredRefitWeapon(
        display: UIComponentAPI,
        ship: ShipAPI,
        mouseX: Float,
        mouseY: Float
    ): WeaponAPI? {
        // Each target pairs a slot panel with its weapon, and all three groups below are filtered
        // from this one list.
        val targets = refitWeaponTargets(display, ship)

        // A slot counts as natively hovered only when its hover state string is exactly fading_in
        // or faded_in.
        val nativeHoveredTargets = targets.filter { (slotPanel, _) ->
            setOf("fading_in", "faded_in").contains(hoveredRefitWeaponHoverState(slotPanel))
        }
        val exactHitTargets = targets.filter { (slotPanel, _) ->
            val buttonPanel = runCatching { GameAccess.invoke(slotPanel, "getButtonPanel") }.getOrNull()
            runCatching {
                // A missing button panel makes let yield null, and a non-Boolean result fails the
                // as? cast, so both count as no hit; only a true result includes the slot.
                buttonPanel?.let { GameAccess.invoke(it, "exactContainsIfPositionContains") } as? Boolean
            }.getOrNull() == true
        }
        // Overlapping slot rectangles can both match here; the nearest pick then decides.
        val coordinateContainsTargets = targets.filter { (slotPanel, _) ->
            slotPanel.contains(mouseX, mouseY)
        }

        val selected =
            hoveredRefitWeaponNearest(mouseX, mouseY, nativeHoveredTargets)
                // Native exact geometry is used when no native hover state is active.
                ?: hoveredRefitWeaponNearest(mouseX, mouseY, exactHitTargets)
                // Plain rectangle containment is the last resort.
                ?: hoveredRefitWeaponNearest(mouseX, mouseY, coordinateContainsTargets)

        // Logging runs after selection and never changes the returned weapon; each id read is
        // wrapped so an accessor that throws is logged as null.
        if (RefitSettings.dumpUiDiagnostics) {
            RFDebugLog.event("refit_details", "weapon_slot_hit", linkedMapOf(
                "mouse" to linkedMapOf("x" to mouseX, "y" to mouseY),
                "targetCount" to targets.size,
                "nativeHovered" to nativeHoveredTargets.map {
                    runCatching {
                        it.second.slot?.id
                    }.getOrNull()
                },
                "exactHits" to exactHitTargets.map { runCatching { it.second.slot?.id }.getOrNull() },
                "coordinateHits" to coordinateContainsTargets.map {
                    runCatching { it.second.slot?.id }.getOrNull()
                },
                "selectionMethod" to when {
                    nativeHoveredTargets.isNotEmpty() -> "native_hover_fader"
                    exactHitTargets.isNotEmpty() -> "native_exact"
                    else -> "nearest_center"
                },
                "selectedSlot" to selected?.second?.let {
                    runCatching { it.slot?.id }.getOrNull()
                },
                "selectedWeapon" to selected?.second?.let {
                    runCatching { it.spec?.weaponId }.getOrNull()
                },
                "targets" to targets.map { (slotPanel, weapon) -> linkedMapOf(
                    "slot" to runCatching { weapon.slot?.id }.getOrNull(),
                    "weapon" to runCatching { weapon.spec?.weaponId }.getOrNull(),
                    "bounds" to PickerDiagnostics.bounds(slotPanel),
                    "hoverState" to hoveredRefitWeaponHoverState(slotPanel),
                    "glow" to runCatching { GameAccess.invoke(slotPanel, "getGlowAmount") as? Float }.getOrNull(),
                    "contains" to slotPanel.contains(mouseX, mouseY)
                ) }
            ))
        }

        // Null means no group yielded a slot.
        return selected?.second
    }

    private val wingFieldFilter: (GameAccess.FieldSlot) -> Boolean = { it.type.name.endsWith("UIPickerField") }

    /**
     * Curried: given the installed ids, accepts a spec whose id is non-blank and in the set, so a
     * null spec or a blank id is rejected.
     */
    private val candidateFilter: (Set<String>) -> (FighterWingSpecAPI?) -> Boolean =
        { wingIds -> { spec -> (spec?.id?.takeIf { it.isNotBlank() } in wingIds) } }

    /**
     * A field read that throws becomes null, which mapNotNull then drops.
     */
    private fun wingFieldMapper(refitPanel: UIPanelAPI): (GameAccess.FieldSlot) -> Any? = { field ->
        runCatching { GameAccess.getValue(field, refitPanel) }.getOrNull()
    }

    /**
     * Collections and arrays are expanded one level, and any other value passes through as a
     * single element.
     */
    private val wingFieldFlatten: (Any) -> Sequence<Any?> = { value ->
        when (value) {
            is Iterable<*> -> value.asSequence()
            is Array<*> -> value.asSequence()
            else -> sequenceOf(value)
        }
    }

    private val nestedFlatten: (Any) -> Sequence<Any?> = { value ->
        when (value) {
            is Iterable<*> -> value.asSequence()
            is Array<*> -> value.asSequence()
            else -> sequenceOf(value)
        }
    }

    /**
     * Key for distinctBy, so one wing reached through several sources counts once.
     */
    private val candidateKey: (FighterWingSpecAPI?) -> String? = { spec -> spec?.id }


    fun refitWingTargets(refitPanel: UIPanelAPI, ship: ShipAPI): List<Pair<UIComponentAPI, FighterWingSpecAPI>> {
        // A failure reading the variant gives an empty set, which ends the call before any walk.
        val wingIds: Set<String> = runCatching { (ship.variant?.wings ?: emptyList()).toSet() }
            .getOrDefault(emptySet())
        if (wingIds.isEmpty()) return emptyList()

        // Each entry pairs a component with its depth below the seed level, and every seed starts
        // at 0.
        val queue = ArrayDeque<Pair<UIComponentAPI, Int>>()

        refitPanel.childrenCopy
            .forEach { component -> queue += component to 0 }

        val fieldTargets = GameAccess.getFieldsMatching(
            refitPanel,
            isStatic = false
        )
            .asSequence()
            .filter(wingFieldFilter)
            .mapNotNull(wingFieldMapper(refitPanel))
            .flatMap(wingFieldFlatten)
            .filterIsInstance<UIComponentAPI>()

        fieldTargets
            .forEach { component -> queue += component to 0 }

        // Identity-based, so each component object is visited once whatever its equals does.
        val seen = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
        val targets = mutableListOf<Pair<UIComponentAPI, FighterWingSpecAPI>>()

        // Breadth-first walk of the panel tree, bounded by visited node count and depth.
        while (queue.isNotEmpty() && seen.size < 600) {
            val (component, depth) = queue.removeFirst()
            if (!seen.add(component)) continue

            val tooltip = runCatching { GameAccess.invoke(component, "getTooltip") }.getOrNull()
            val customData = runCatching { GameAccess.invoke(component, "getCustomData") }.getOrNull()
            val buttonPanel = runCatching { GameAccess.invoke(component, "getButtonPanel") }.getOrNull()

            // Up to four direct sources, and nulls are dropped further down.
            val candidates = sequenceOf(
                fieldValue(component, FighterWingSpecAPI::class.java),
                tooltip?.let { fieldValue(it, FighterWingSpecAPI::class.java) },
                customData as? FighterWingSpecAPI,
                buttonPanel?.let { fieldValue(it, FighterWingSpecAPI::class.java) }
            )

            // The same three objects again, expanded when they are collections or arrays; only
            // wing specs are kept.
            val nestedValues = sequenceOf(
                tooltip,
                customData,
                buttonPanel
            )
                .filterNotNull()
                .flatMap(nestedFlatten)
                .filterIsInstance<FighterWingSpecAPI>()

            // A component only counts when it resolves to exactly one installed wing.
            val spec = (candidates + nestedValues)
                .filterNotNull()
                .filter(candidateFilter(wingIds))
                .distinctBy(candidateKey)
                .singleOrNull()
            // Example: tooltip gives wing A and custom data gives wing B, so two distinct ids
            // remain and singleOrNull yields null; if both give A, it is kept. Components 1 px or
            // smaller in either dimension are not targets, but their children are still queued.
            if (spec != null && component.width > 1f && component.height > 1f) {
                targets += component to spec
            }

            val panel = component as? UIPanelAPI
            // Children are queued only from depth 15 or less, so no visited node is deeper than
            // 16; this and the 600-node cap bound the walk.
            if (depth < 16) {
                panel?.childrenCopy?.forEach { child -> queue += child to depth + 1 }
            }
        }

        // Keeps the first pair per identity hash code.
        return targets.distinctBy { System.identityHashCode(it.first) }
    }

    fun hoveredRefitWing(
        refitPanel: UIPanelAPI,
        ship: ShipAPI,
        mouseX: Float,
        mouseY: Float
    ): FighterWingSpecAPI? {
        val targets = refitWingTargets(refitPanel, ship)
        val mouseHovered = targets.filter { (component, _) -> hoverState(component) }
        // Fall back to a bounds check when no component reports a hover state.
        val selected = mouseHovered.ifEmpty {
            targets.filter { (component, _) -> component.contains(mouseX, mouseY) }
        }
        // Example: mouse at (100,100) with centers (110,100) and (100,104) gives squared distances
        // 100 and 16, so the second wins; an empty selection gives null.
        val hit = selected.minByOrNull { (component, _) ->
            val dx = mouseX - component.centerX
            val dy = mouseY - component.centerY
            dx * dx + dy * dy
        }
        // The logged counts and bounds are recomputed here, so hoverState runs again for each
        // target.
        if (RefitSettings.dumpUiDiagnostics) {
            RFDebugLog.event(
                "refit_details",
                "wing_slot_hit",
                linkedMapOf(
                    "mouse" to linkedMapOf("x" to mouseX, "y" to mouseY),
                    "targetCount" to targets.size,
                    "hoveredCount" to targets.count { (component, _) -> hoverState(component) },
                    "coordinateHits" to targets.filter { (component, _) ->
                        component.contains(mouseX, mouseY)
                    }.map { (_, spec) -> runCatching { spec.id }.getOrNull() },
                    "selectedWing" to hit?.second?.let { spec -> runCatching { spec.id }.getOrNull() },
                    "targets" to targets.map { (component, spec) ->
                        linkedMapOf(
                            "wing" to runCatching { spec.id }.getOrNull(),
                            "bounds" to PickerDiagnostics.bounds(component),
                            "hovered" to hoverState(component),
                            "contains" to component.contains(mouseX, mouseY)
                        )
                    }
                )
            )
        }
        return hit?.second
    }

    // Breadth-first walk under root, collecting components that reference the spec
    // directly, through a weapon, or through their tooltip.
    fun weaponSpecComponents(
        root: UIPanelAPI,
        excluded: UIComponentAPI,
        spec: WeaponSpecAPI
    ): List<UIComponentAPI> {
        // A spec whose weaponId throws leaves wantedId null, so only identity matches are reliable
        // then.
        val wantedId = runCatching { spec.weaponId }.getOrNull()
        val queue = ArrayDeque<UIComponentAPI>()
        // Keyed by identity so components whose equals treats them as equal are still visited
        // separately, and a component reached twice is processed once.
        val visited = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
        root.getChildrenCopy().forEach(queue::addLast)
        val found = mutableListOf<UIComponentAPI>()
        while (queue.isNotEmpty()) {
            val component = queue.removeFirst()
            // Skipping excluded here also skips its whole subtree, since its children are never
            // enqueued.
            if (component === excluded || !visited.add(component)) continue
            val tooltip = runCatching { GameAccess.invoke(component, "getTooltip") }.getOrNull()
            // Four sources, in order: a spec field on the component, on its tooltip, and the spec
            // of a weapon field on either; absent ones are dropped.
            val candidateSpecs = listOf(
                fieldValue(component, WeaponSpecAPI::class.java),
                tooltip?.let { fieldValue(it, WeaponSpecAPI::class.java) },
                fieldValue(component, WeaponAPI::class.java)?.let { runCatching { it.spec }.getOrNull() },
                tooltip?.let { fieldValue(it, WeaponAPI::class.java) }?.let { runCatching { it.spec }.getOrNull() }
            ).filterNotNull()
            // A candidate whose weaponId throws counts as no match instead of aborting the walk.
            if (candidateSpecs.any { it === spec || runCatching { it.weaponId == wantedId }.getOrDefault(false) }) {
                found += component
            }
            (component as? UIPanelAPI)?.getChildrenCopy()?.forEach(queue::addLast)
        }
        return found
    }

    /**
     * Keeps rows wider than 40 and 8 to 180 tall, so a 300x30 component passes while a 30x30 icon
     * does not.
     */
    fun mountedWeaponComponents(frame: Frame, spec: WeaponSpecAPI): List<UIComponentAPI> =
        weaponSpecComponents(frame.dialog, frame.list, spec)
            .filter { it.getWidth() > 40f && it.getHeight() in 8f..180f }
            .let { mountedHeaderComponents(frame, it) }

    /**
     * Wings are matched only through a wing spec on the component or its tooltip, and no size
     * filter is applied before merging.
     */
    fun mountedWingComponents(frame: Frame, spec: FighterWingSpecAPI): List<UIComponentAPI> {
        val wantedId = runCatching { spec.id }.getOrNull()
        val queue = ArrayDeque<UIComponentAPI>()
        val visited = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
        val reflected = mutableListOf<UIComponentAPI>()
        frame.dialog.getChildrenCopy().forEach(queue::addLast)
        while (queue.isNotEmpty()) {
            val component = queue.removeFirst()
            if (component === frame.list || !visited.add(component)) continue
            val tooltip = runCatching { GameAccess.invoke(component, "getTooltip") }.getOrNull()
            val candidates = listOf(
                fieldValue(component, FighterWingSpecAPI::class.java),
                tooltip?.let { fieldValue(it, FighterWingSpecAPI::class.java) }
            ).filterNotNull()
            if (candidates.any { it === spec || runCatching { it.id == wantedId }.getOrDefault(false) }) {
                reflected += component
            }
            (component as? UIPanelAPI)?.getChildrenCopy()?.forEach(queue::addLast)
        }
        return mountedHeaderComponents(frame, reflected)
    }

    private fun mountedHeaderComponents(frame: Frame, reflected: List<UIComponentAPI>): List<UIComponentAPI> {
        val queue = ArrayDeque<UIComponentAPI>()
        val visited = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
        val structural = mutableListOf<UIComponentAPI>()
        frame.dialog.getChildrenCopy().forEach(queue::addLast)
        while (queue.isNotEmpty()) {
            val component = queue.removeFirst()
            if (!visited.add(component) || component === frame.list) continue
            // Returning here also prunes the children of the filters panel and of PickerPart
            // panels.
            if (component === frame.filters ||
                ((component as? CustomPanelAPI)?.plugin as? PickerPart) != null
            ) continue
            // With inner spanning 100..600, a 300x30 component from 50 to 350 qualifies if its
            // bottom is at least list top minus 2.
            if (component.getWidth() > 40f &&
                component.getHeight() in 8f..180f &&
                component.getRight() > frame.inner.getLeft() &&
                component.getLeft() < frame.inner.getRight() &&
                component.getBottom() >= frame.list.getTop() - 2f
            ) structural += component
            (component as? UIPanelAPI)?.getChildrenCopy()?.forEach(queue::addLast)
        }
        // Reflected matches come first, and a component found both ways is kept once.
        return (reflected + structural).distinctBy { System.identityHashCode(it) }
    }

    fun containsMountedHeader(frame: Frame, x: Float, y: Float): Boolean {
        val height = frame.headerHeight
        // A header of 1 or less is treated as absent.
        if (height <= 1f) return false
        // With inner top 500 and height 40, y must lie in 460..500.
        return x >= frame.inner.getLeft() &&
            x <= frame.inner.getRight() &&
            y >= frame.inner.getTop() - height &&
            y <= frame.inner.getTop()
    }

    fun <T : Any> entries(list: UIComponentAPI, type: Class<T>): List<Entry<T>> {
        @Suppress("UNCHECKED_CAST")
        val items = GameAccess.invoke(list, "getItems") as? Collection<Any?> ?: emptyList()
        // Null items are dropped, and a failed tooltip lookup leaves the entry's value null.
        return items.filterNotNull().map { item ->
            Entry(
                item,
                runCatching { GameAccess.invoke(item, "getTooltip") }.getOrNull()
                    ?.let { fieldValue(it, type) }
            )
        }
    }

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
            GameAccess.invoke(filterPanel, "setChecked", index + FILTER_INV, checked)
        }
    }

    /**
     * With fewer than three buttons in the subtree the list is shorter, and each button counts
     * once even if it is reached more than once.
     */
    private fun availabilityButtons(filterPanel: UIComponentAPI): List<ButtonAPI> {
        val root = filterPanel as? UIPanelAPI ?: return emptyList()
        // the availability buttons are the last 3 distinct buttons in the panel's subtree
        return descendants(root, 6)
            .flatMap { it.childrenCopy.filterIsInstance<ButtonAPI>() }
            .distinct()
            .takeLast(3)
    }

    /** Current enabled/disabled state of the availability entries in the filter panel.
     *  A missing entry reads as enabled. */
    fun availabilityEnabled(filterPanel: UIComponentAPI): BooleanArray {
        val buttons = availabilityButtons(filterPanel)
        // Index 0 to 2 follow the order of the buttons found, so a short list leaves the trailing
        // entries reading as enabled.
        return BooleanArray(3) { buttons.getOrNull(it)?.isEnabled ?: true }
    }

    private const val FILTER_INV = 3
    private const val FILTER_BS = 5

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
    private fun hoveredRefitWeaponHoverState(component: UIComponentAPI): String {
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
    private fun hoveredRefitWeaponNearest(
        mouseX: Float,
        mouseY: Float,
        candidates: List<Pair<UIComponentAPI, WeaponAPI>>
    ): Pair<UIComponentAPI, WeaponAPI>? = candidates.minByOrNull { (component, _) ->
        val dx = mouseX - component.centerX
        val dy = mouseY - component.centerY
        dx * dx + dy * dy
    }

    // True when a refit wing component's glow fader is fading or faded in.
    private fun hoverState(component: UIComponentAPI): Boolean {
        val fader = runCatching { GameAccess.invoke(component, "getGlowFader") }.getOrNull()
            ?: return false
        // A missing fader or a failed call yields false instead of throwing.
        return runCatching { GameAccess.invoke(fader, "isFadingIn") as? Boolean }.getOrNull() == true ||
            runCatching { GameAccess.invoke(fader, "isFadedIn") as? Boolean }.getOrNull() == true
    }

    // Keeps the picker's own panels above the host's other children.
    private fun keepPickerOnTopPromote(host: UIPanelAPI) {
        // Parts keep the order in which the host lists its children.
        val parts = getChildrenCopy(host)
            .filterIsInstance<CustomPanelAPI>()
            .filter { it.plugin is PickerPart }
        NativePanelTree.keepOnTop(host, parts)
    }

    private data class Dimensions(
        val width: Float,
        val height: Float,
        val innerWidth: Float,
        val innerHeight: Float,
        val widthField: GameAccess.FieldSlot,
        val heightField: GameAccess.FieldSlot,
    )

    data class Entry<T>(val component: Any, val spec: T?)
    data class InstalledWing(val spec: FighterWingSpecAPI, val carrier: ShipAPI)
    data class ModSource(val id: String, val name: String)

    class Frame(
        val dialog: UIPanelAPI,
        val inner: UIPanelAPI,
        val list: UIComponentAPI,
        val filters: UIComponentAPI,
    ) {
        val viewport by lazy(LazyThreadSafetyMode.NONE) { DialogViewportContext.resolve(dialog) }
        // Captured at construction, so expandSize always grows from these sizes rather than from
        // the current ones.
        val original = getChildrenCopy(inner)
        val width = getWidth(dialog)
        val height = getHeight(dialog)
        val innerWidth = getWidth(inner)
        val innerHeight = getHeight(inner)
        val listWidth = getWidth(list)
        val listHeight = getHeight(list)
        val filterInset = getTop(inner) - getTop(filters)
        // For example, inner top 500 and filters top 470 give 30; a negative inset becomes 0.
        val headerHeight = filterInset.coerceAtLeast(0f)
        val filterLeft = getLeft(filters) - getLeft(inner)
        private val dimensions = with(GameAccess) { dialog.getFieldsMatching(type = Float::class.javaPrimitiveType) }.filter { !it.isStatic }
        // Returns null when no field or several fields match; if width equals height, both fields
        // match and both lookups fail.
        private val heightField = dimension(height)
        private val widthField = dimension(width)

        // The one instance float field of the dialog that currently holds this value, if exactly one does.
        private fun dimension(value: Float) = dimensions.singleOrNull { kotlin.math.abs((it.get(dialog) as Number).toFloat() - value) < 0.1f }

        fun mountOverlay(panel: CustomPanelAPI, bounds: LayoutRect) {
            dialog.addComponent(panel)
            // Converts inner-relative bounds to dialog offsets: inner 20 right of the dialog plus
            // bounds.x 10 puts the panel at x 30.
            panel.position.inTL(getLeft(inner) - getLeft(dialog) + bounds.x, getTop(dialog) - getTop(inner) + bounds.y)
            dialog.bringComponentToTop(panel)
        }

        // Both fields must be found and distinct, or writing one size would overwrite the other.
        fun canResize() = heightField != null && widthField != null && heightField !== widthField

        fun listIsLastOriginal() = original.indexOf(list) == original.lastIndex

        fun commitLayout(extraWidth: Float, newHeight: Float, listBounds: LayoutRect) {
            if (!baselines.containsKey(dialog) && canResize()) {
                baselines[dialog] = Dimensions(width, height, innerWidth, innerHeight, widthField!!, heightField!!)
            }
            expandSize(extraWidth, newHeight)
            list.position.setSize(listBounds.width, listBounds.height)
            recomputeListLayout(list)
            list.position.inTL(listBounds.x, listBounds.y)
            // An index of -1 means the list was not an original child, so nothing is moved.
            original.indexOf(list).takeIf { it >= 0 }?.let { index ->
                original.drop(index + 1).forEach { it.position.inTL(listBounds.x, listBounds.y) }
            }
        }

        fun expandSize(extraWidth: Float, newHeight: Float) {
            val targetWidth = width + extraWidth
            val targetHeight = newHeight.coerceAtLeast(1f)
            // Skips all writes when the dialog is already within 0.1 of the target size.
            if (kotlin.math.abs(getWidth(dialog) - targetWidth) > 0.1f || kotlin.math.abs(getHeight(dialog) - targetHeight) > 0.1f) {
                // A missing field is skipped, and the visible size is still set below.
                widthField?.set(dialog, targetWidth)
                heightField?.set(dialog, targetHeight)
                dialog.position.setSize(targetWidth, targetHeight)
                // Keeps the original gap between dialog and inner height: dialog 600, inner 560,
                // new height 700 gives inner 660.
                inner.position.setSize(innerWidth + extraWidth, (targetHeight - (height - innerHeight)).coerceAtLeast(1f))
                val listIndex = getChildrenCopy(inner).indexOf(list)
                // Only children before the list that are wider than 100, other than the filters,
                // are widened, each capped at the target width.
                getChildrenCopy(inner).take(listIndex.coerceAtLeast(0))
                    .filter { it !== filters && getWidth(it) > 100f }
                    .forEach { it.position.setSize(targetWidth.coerceAtMost(getWidth(it) + extraWidth), getHeight(it)) }
                // The holo backdrop is optional; widen it when the dialog exposes one.
                (runCatching { GameAccess.invoke(dialog, "getHolo") }.getOrNull() as? UIComponentAPI)
                    ?.let { it.position.setSize(getWidth(it) + extraWidth, targetHeight) }
            }
        }

    }
}
