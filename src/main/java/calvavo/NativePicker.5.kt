/*
 * Finds the on-screen components of a refit panel that each stand for exactly one fighter wing
 * installed on the ship, then picks the one under the mouse. refitWingTargets seeds a
 * breadth-first queue with the panel's children and with UI components read from its reflected
 * fields whose type name ends in "UIPickerField". It then looks for a wing spec on each node, its
 * tooltip, its custom data and its button panel. hoveredRefitWing reruns that walk on every call
 * and narrows the result by hover state, bounds and distance. Reflective reads are wrapped in
 * runCatching, so a failure yields null rather than an exception.
 */
package calvavo

import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.lang.reflect.Field
import java.util.ArrayDeque
import java.util.Collections
import java.util.IdentityHashMap
import calvavo.ui.GameAccess
import calvavo.ui.centerX
import calvavo.ui.centerY
import calvavo.ui.childrenCopy
import calvavo.ui.contains
import calvavo.ui.height
import calvavo.ui.width

object NativePicker {

    private val wingFieldFilter: (Field) -> Boolean = { it.type.name.endsWith("UIPickerField") }

    /**
     * Curried: given the installed ids, accepts a spec whose id is non-blank and in the set, so a
     * null spec or a blank id is rejected.
     */
    private val candidateFilter: (Set<String>) -> (FighterWingSpecAPI?) -> Boolean =
        { wingIds -> { spec -> (spec?.id?.takeIf { it.isNotBlank() } in wingIds) } }

    /**
     * A field read that throws becomes null, which mapNotNull then drops.
     */
    private fun wingFieldMapper(refitPanel: UIPanelAPI): (Field) -> Any? = { field ->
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
            isStatic = true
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

}
