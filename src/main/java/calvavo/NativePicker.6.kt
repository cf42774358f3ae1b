/*
 * Finds the UI components under a dialog that show a given weapon or fighter wing spec, by walking
 * the component tree breadth-first and checking spec or weapon values read reflectively from each
 * component and its tooltip. The mounted variants merge those matches with components picked by
 * position and size relative to frame.inner and frame.list. Each walk keeps an identity-keyed
 * visited set and never descends into frame.list. containsMountedHeader hit-tests a point against
 * the header band, and entries pairs each list item with a typed value taken from its tooltip.
 */
package calvavo

import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.Collections
import java.util.IdentityHashMap
import calvavo.ui.GameAccess
import calvavo.ui.PickerPart
import calvavo.ui.getBottom
import calvavo.ui.getChildrenCopy
import calvavo.ui.getHeight
import calvavo.ui.getLeft
import calvavo.ui.getRight
import calvavo.ui.getTop
import calvavo.ui.getWidth

object NativePicker {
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
            val tooltip = runCatching { GameAccess.invoke<Any>(component, "getTooltip") }.getOrNull()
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
            val tooltip = runCatching { GameAccess.invoke<Any>(component, "getTooltip") }.getOrNull()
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

    fun <T> entries(list: UIComponentAPI, type: Class<T>): List<Entry<T>> {
        @Suppress("UNCHECKED_CAST")
        val items = GameAccess.invoke<Any>(list, "getItems") as? Collection<Any?> ?: emptyList()
        // Null items are dropped, and a failed tooltip lookup leaves the entry's value null.
        return items.filterNotNull().map { item ->
            Entry(
                item,
                runCatching { GameAccess.invoke<Any>(item, "getTooltip") }.getOrNull()
                    ?.let { fieldValue(it, type) }
            )
        }
    }
}
