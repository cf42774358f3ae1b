/*
 * Finds the game's refit weapon and fighter-wing picker dialogs in the UI tree on each update.
 * Where takeover is enabled for that picker kind, it reorders their entries, lays out the sidebar,
 * decorations and detail inspector, and keeps the dialog positioned and on top. update drives the
 * flow: it prunes dialogs no longer reachable from the root, scans refit-package panels for the
 * picker methods, then calls installWeapons or installWings, which classify sources and record the
 * applied ordering. searchChanged later compares a fresh ordering against that record to decide
 * whether the native list must refilter. Dialog state lives in weak maps, and newCampaign clears
 * all of it.
 */
package calvavo

import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.WeaponSlotAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.loading.WithSourceMod
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.search.SearchDocuments
import calvavo.ui.GameAccess
import calvavo.ui.UiDiscoveryGate
import calvavo.ui.getChildrenCopy
import calvavo.ui.getWidth
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

object PickerIntegration {
    /**
     * Filter and sort state for weapon pickers; it is reused each time a weapon picker is
     * installed, so choices carry over between dialogs.
     */
    val weaponState = WeaponState()

    val wingState = WingState()

    /**
     * Holds the specs that were fed into ordering and the ordering actually applied to the list;
     * the install methods fill exactly one of weapons or wings.
     */
    private data class SearchSnapshot(
        val weapons: List<WeaponSpecAPI>?,
        val wings: List<FighterWingSpecAPI>?,
        val displayed: List<Any>
    )

    /**
     * Weak keys let entries for discarded dialogs disappear without explicit removal.
     */
    private val searchSnapshots = WeakHashMap<UIPanelAPI, SearchSnapshot>()
    /**
     * Dialogs currently taken over, mapped to true for a wing picker and false for a weapon
     * picker.
     */
    private val activeDialogs = WeakHashMap<UIPanelAPI, Boolean>()
    private val titleDiscoveryGate = UiDiscoveryGate(100_000_000L)
    /**
     * Every recognised picker, including ones left in vanilla mode, so closing any of them ends
     * the Alt lifecycle.
     */
    private val openDialogs = WeakHashMap<UIPanelAPI, Boolean>()
    /**
     * Per root, whether the last full scan found refit panels; this is what a throttled update
     * returns.
     */
    private val refitTreeActive = WeakHashMap<UIPanelAPI, Boolean>()

    fun hasOpenPicker(): Boolean = openDialogs.isNotEmpty()

    /**
     * A refresh is skipped only when re-ordering the snapshot's specs reproduces the displayed
     * list. A missing snapshot, or a state kind that doesn't match the snapshot's spec list
     * (ordered is then null), always requests one.
     */
    fun searchChanged(dialog: UIPanelAPI, state: PickerState) {
        val snapshot = searchSnapshots[dialog]
        val ordered = when {
            snapshot == null -> null
            state is WeaponState -> snapshot.weapons?.let { SelectionEngine.orderWeapons(it, state) }
            state is WingState -> snapshot.wings?.let { SelectionEngine.orderWings(it, state) }
            else -> null
        }
        if (snapshot == null || ordered != snapshot.displayed) {
            NativePicker.requestFiltersChanged(dialog)
        }
    }

    /**
     * Resets both selection states, then clears the source and design-type caches, which are not
     * guaranteed to be emptied by reset.
     */
    fun newCampaign() {
        weaponState.reset()
        wingState.reset()
        weaponState.knownModSources.clear()
        wingState.knownModSources.clear()
        weaponState.knownModDesignTypes.clear()
        wingState.knownModDesignTypes.clear()
        weaponState.knownVanillaDesignTypes.clear()
        wingState.knownVanillaDesignTypes.clear()
        searchSnapshots.clear()
        activeDialogs.clear()
        openDialogs.clear()
        refitTreeActive.clear()
        SearchDocuments.clear()
    }

    /**
     * Returns whether refit UI handling should continue for this root. With discovery off, all
     * dialogs are forgotten and the result is false.
     */
    fun update(root: UIPanelAPI, discoveryActive: Boolean, throttleDiscovery: Boolean = false): Boolean {
        if (!discoveryActive) {
            if (openDialogs.isNotEmpty()) CtrlState.endAltLifecycle()
            activeDialogs.clear()
            openDialogs.clear()
            refitTreeActive.remove(root)
            return false
        }
        // Flushed up front so that a pending filter request also bypasses the throttle below.
        val requestedFilters = NativePicker.flushRequestedFilters()
        // Iterates over a copy because entries whose kind was switched to vanilla are removed
        // inside the loop.
        for ((dialog, fighter) in activeDialogs.entries.toList()) {
            val takeoverEnabled = if (fighter) {
                RefitSettings.fighterPanelMode != PanelTakeoverMode.VANILLA
            } else {
                RefitSettings.weaponPanelMode != PanelTakeoverMode.VANILLA
            }
            if (takeoverEnabled) {
                runCatching {
                    NativePicker.positionOnScreen(dialog, fighter)
                    NativePicker.keepPickerOnTop(dialog)
                }
            } else activeDialogs.remove(dialog)
        }

        // Cheap fingerprint of the root's children, used to throttle discovery.
        val rootRevision = getChildrenCopy(root).fold(1) { value, child ->
            31 * value + System.identityHashCode(child) + ((child as? UIPanelAPI)?.let { getChildrenCopy(it).size } ?: 0)
        }
        // When the gate refuses, no scan runs and the cached tree flag or existing takeovers
        // decide the result.
        if (throttleDiscovery && !requestedFilters && !titleDiscoveryGate.allow(root, rootRevision)) {
            return refitTreeActive[root] == true || activeDialogs.isNotEmpty()
        }

        val reachable = NativePicker.descendants(root)
        val refitPanels = reachable.filter { it.javaClass.name.startsWith("com.fs.starfarer.coreui.refit.") }
        val treeActive = refitPanels.isNotEmpty()
        refitTreeActive[root] = treeActive
        // Identity-based set, so pruning compares the exact panel objects rather than their
        // equals.
        val reachableSet = Collections.newSetFromMap(IdentityHashMap<UIPanelAPI, Boolean>())
        reachableSet += reachable
        // Dialogs no longer under the root are dropped from both maps; any closed picker ends the
        // Alt lifecycle once per update.
        activeDialogs.keys.toList().filterNot(reachableSet::contains).forEach(activeDialogs::remove)
        val closedDialogs = openDialogs.keys.toList().filterNot(reachableSet::contains)
        closedDialogs.forEach(openDialogs::remove)
        if (closedDialogs.isNotEmpty()) CtrlState.endAltLifecycle()

        refitPanels.forEach { dialog ->
            val frameApi = GameAccess.getMethodsMatching(dialog, "getInnerPanel", 0).isNotEmpty()
            val listApi = GameAccess.getMethodsMatching(dialog, "notifyFilterChanged", 0).isNotEmpty()
            if (!frameApi || !listApi) return@forEach
            val weaponPicker = GameAccess.getMethodsMatching(dialog, "getPickedWeaponSpec", 0).isNotEmpty()
            val wingPicker = GameAccess.getMethodsMatching(dialog, "getPickedFighterSpec", 0).isNotEmpty()
            if (!weaponPicker && !wingPicker) return@forEach
            // Recorded before the takeover check so that vanilla-mode pickers still count as open.
            openDialogs[dialog] = wingPicker
            // If a panel exposes both getters, vanilla mode for either kind disables takeover.
            val takeoverEnabled = !(weaponPicker && RefitSettings.weaponPanelMode == PanelTakeoverMode.VANILLA ||
                wingPicker && RefitSettings.fighterPanelMode == PanelTakeoverMode.VANILLA)
            if (!takeoverEnabled) return@forEach
            activeDialogs[dialog] = wingPicker
            // Any failure during install asks the native list to refilter, which restores its own
            // ordering, and logs the error.
            runCatching {
                CtrlState.install(dialog)
                val frame = NativePicker.frame(dialog)
                // Without a frame, only positioning is applied and no layout changes are made.
                if (frame == null) {
                    NativePicker.positionOnScreen(dialog, !weaponPicker)
                    NativePicker.keepPickerOnTop(dialog)
                    return@runCatching
                }
                if (!frame.canResize()) {
                    RFDebugLog.info("Picker skipped: dimensions not uniquely identified on ${dialog.javaClass.name}")
                    return@runCatching
                }
                if (weaponPicker) installWeapons(frame) else installWings(frame)
                NativePicker.positionOnScreen(dialog, !weaponPicker)
                NativePicker.keepPickerOnTop(dialog)
            }.onFailure { error ->
                runCatching { NativePicker.filtersChanged(dialog) }
                RFDebugLog.error("Picker integration stopped for this dialog", error)
            }
        }
        // Example: no refit panels found but one taken-over dialog remains, so the result is true.
        return treeActive || activeDialogs.isNotEmpty()
    }

    /**
     * Rebuilds all three known-source collections from these specs, replacing earlier contents.
     * The returned list starts with a vanilla pseudo-source, so specs from two mods yield three
     * entries.
     */
    private fun rememberSources(specs: List<WithSourceMod>, state: PickerState): List<NativePicker.ModSource> {
        val classes = specs.map {
            SourceClassification.Spec(it.sourceMod?.id, it.sourceMod?.name, SelectionEngine.designType(it))
        }
        val registry = SourceClassification.classify(classes)
        state.knownVanillaDesignTypes.apply {
            clear()
            addAll(registry.vanillaDesignTypes)
        }
        state.knownModDesignTypes.apply {
            clear()
            putAll(registry.mods.associate { it.id to it.designTypes })
        }
        state.knownModSources.apply {
            clear()
            put("__calvavo_vanilla__", I18n.text("source.vanilla"))
            registry.mods.forEach { put(it.id, it.name) }
        }
        return buildList(registry.mods.size + 1) {
            add(NativePicker.ModSource("__calvavo_vanilla__", I18n.text("source.vanilla")))
            registry.mods.forEach { add(NativePicker.ModSource(it.id, it.name)) }
        }
    }

    /**
     * Reads the dialog's comparison weapon and target slot, orders the specs, then arranges the
     * layout before reordering so that the column count is known.
     */
    private fun installWeapons(frame: NativePicker.Frame) {
        val units = NativePicker.entries(frame.list, WeaponSpecAPI::class.java)
        // A failing or non-weapon getOther leaves no similarity reference, which turns the
        // similar-weapons filter off below.
        weaponState.similarityReference = runCatching {
            GameAccess.invoke(frame.dialog, "getOther") as? WeaponSpecAPI
        }.getOrNull()
        val targetSlot = NativePicker.fieldValue(frame.dialog, WeaponSlotAPI::class.java)
        weaponState.slotSize = targetSlot?.slotSize
        // Favourites are keyed by the slot size name, a colon, then the weapon type name.
        weaponState.favoriteSlotKey = targetSlot?.let { "${it.slotSize.name}:${it.weaponType.name}" }
        weaponState.favoriteWeaponIds = weaponState.favoriteSlotKey?.let(FavoriteWeapons::idsForSlot).orEmpty()
        if (weaponState.similarityReference == null) weaponState.similarWeapons.isEnabled = false

        // Entries without a spec are left out of ordering but counted separately for the layout.
        val specs = units.mapNotNull { it.spec }
        val sources = rememberSources(specs, weaponState)
        val availableKinds = specs.mapTo(linkedSetOf()) { it.type }
        // Clears a kind filter that no current spec matches, so the list cannot end up empty from
        // a stale choice.
        if (weaponState.weaponKind != null && weaponState.weaponKind !in availableKinds) weaponState.weaponKind = null
        val ordered = SelectionEngine.orderWeapons(specs, weaponState)
        // Snapshot stores the unfiltered specs so searchChanged can re-run the same ordering.
        searchSnapshots[frame.dialog] = SearchSnapshot(specs, null, ordered)
        val availabilityAvailable = NativePicker.availabilityEnabled(frame.filters)
        weaponState.availability = NativePicker.availabilityMode(frame.filters)
        val placement = WeaponPickerLayout.arrange(
            frame, weaponState, sources, ordered.size, units.count { it.spec == null }, availableKinds, availabilityAvailable
        )
        val itemPad = (GameAccess.invoke(frame.list, "getItemPad") as Number).toFloat()
        // Example: width 600, pad 10 and 3 columns give (600 - 20) / 3 ≈ 193.3; the result never
        // drops below 1.
        val itemWidth =
            ((getWidth(frame.list) - itemPad * (placement.columns - 1)) / placement.columns).coerceAtLeast(1f)
        NativePicker.reorder(frame.list, units, ordered, itemWidth)
        PickerDiagnostics.dumpLayout(frame)
        WeaponDecorations.attach(frame, weaponState, placement.columns)
        if (RefitSettings.weaponDetailMode != DetailActivationMode.DISABLED) {
            val equipped = NativePicker.installedWeapon(frame.dialog, targetSlot)
            WeaponDetailInspector.attach(
                frame, placement.inspectorBounds, weaponState.similarityReference ?: runCatching { equipped?.spec }.getOrNull(),
                equipped, placement.sidebarSurface
            )
        }
    }

    /**
     * Same sequence as installWeapons, but with no slot, kind or availability handling.
     */
    private fun installWings(frame: NativePicker.Frame) {
        val units = NativePicker.entries(frame.list, FighterWingSpecAPI::class.java)
        wingState.favoriteWingIds = FavoriteWeapons.wingIds()
        val specs = units.mapNotNull { it.spec }
        val sources = rememberSources(specs, wingState)
        val ordered = SelectionEngine.orderWings(specs, wingState)
        searchSnapshots[frame.dialog] = SearchSnapshot(null, specs, ordered)
        val placement = WingPickerLayout.arrange(frame, wingState, sources, ordered.size)
        val itemPad = (GameAccess.invoke(frame.list, "getItemPad") as Number).toFloat()
        val itemWidth =
            ((getWidth(frame.list) - itemPad * (placement.columns - 1)) / placement.columns).coerceAtLeast(1f)
        NativePicker.reorder(frame.list, units, ordered, itemWidth)
        PickerDiagnostics.dumpLayout(frame)
        WingDecorations.attach(frame, wingState)
        if (RefitSettings.weaponDetailMode != DetailActivationMode.DISABLED) {
            // Tries getOther first, then any wing-spec field on the dialog.
            var wingReference: FighterWingSpecAPI? = runCatching {
                GameAccess.invoke(frame.dialog, "getOther") as? FighterWingSpecAPI
            }.getOrNull() ?: NativePicker.fieldValue(frame.dialog, FighterWingSpecAPI::class.java)
            var equippedCarrier: ShipAPI? = NativePicker.installedWingCarrier(frame.dialog, wingReference)
            // If either the reference or the carrier is still missing, both are taken together
            // from the installed wing when there is one.
            if (wingReference == null || equippedCarrier == null) {
                NativePicker.installedWing(frame.dialog)?.let { installed ->
                    wingReference = installed.spec
                    equippedCarrier = installed.carrier
                }
            }
            WingDetailInspector.attach(
                frame, placement.inspectorBounds, wingReference, equippedCarrier, placement.sidebarSurface
            )
        }
    }
}
