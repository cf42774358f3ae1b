/*
 * Picks which weapon on the refit screen lies under the mouse by testing each weapon slot panel
 * three ways and taking the nearest slot from the first group whose pick is not null. Panel
 * methods are reached by name through GameAccess, and each such call is wrapped, so a failure only
 * drops that slot from the group. When RefitSettings.dumpUiDiagnostics is set, all candidates and
 * each group's hits go to RFDebugLog.
 */
package calvavo

import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import calvavo.ui.GameAccess
import calvavo.ui.contains

object NativePicker {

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

}
