/*
 * Walks and reorders the game's panel hierarchy. descendants and directChildContaining use
 * identity-based visited sets and depth caps, so a cycle or a very deep tree ends the walk.
 * keepOnTop and keepAbove change drawing order only through bringComponentToTop and ignore its
 * failures, so true means a reorder was attempted.
 */
package calvavo.ui

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.Collections
import java.util.IdentityHashMap

internal object NativePanelTree {
    /**
     * Pre-order walk that lists root at depth 0 and panels down to maxDepth inclusive, so a depth
     * of 12 covers 13 levels. A panel seen twice is skipped, and non-panel children are neither
     * listed nor entered.
     */
    fun descendants(root: UIPanelAPI, maxDepth: Int): List<UIPanelAPI> {
        val result = mutableListOf<UIPanelAPI>()
        val visited = Collections.newSetFromMap(IdentityHashMap<UIPanelAPI, Boolean>())

        fun visit(panel: UIPanelAPI, depth: Int) {
            if (depth > maxDepth || !visited.add(panel)) return
            result.add(panel)
            panel.getChildrenCopy().filterIsInstance<UIPanelAPI>().forEach { visit(it, depth + 1) }
        }

        visit(root, 0)
        return result
    }

    fun keepOnTop(host: UIPanelAPI, components: List<UIComponentAPI>): Boolean {
        if (components.isEmpty()) return false

        val childrenNow = host.getChildrenCopy()
        val hasComponent = components.filter { it in childrenNow }
        // Nothing moves when the present components are already the last children in list order.
        // For example, children [a,b,c] with components [b,a] fail this check, and raising b and
        // then a gives [c,b,a].
        val alreadyOnTop = hasComponent.isNotEmpty() && childrenNow.takeLast(hasComponent.size) == hasComponent

        return if (!alreadyOnTop && hasComponent.isNotEmpty()) {
            hasComponent.forEach { runCatching { host.bringComponentToTop(it) } }
            true
        } else {
            false
        }
    }

    fun keepOnTop(component: UIComponentAPI): Boolean {
        val parent = component.getParent() ?: return false
        return keepOnTop(parent, listOf(component))
    }

    /**
     * Climbs at most 24 steps and returns the ancestor whose parent is host. That is descendant
     * itself when host is its direct parent. A repeated node, a missing parent or reaching the
     * step limit gives null.
     */
    fun directChildContaining(host: UIPanelAPI, descendant: UIComponentAPI): UIComponentAPI? {
        var current: UIComponentAPI = descendant
        val visited = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
        repeat(24) {
            if (!visited.add(current)) return null
            val parent = runCatching { current.getParent() }.getOrNull() ?: return null
            if (parent === host) return current
            current = parent
        }
        return null
    }

    fun keepAbove(component: UIComponentAPI, persistentSiblings: Collection<UIComponentAPI>): Boolean {
        val parent = component.getParent() ?: return false
        val operations = relativeLayerOperations(parent.getChildrenCopy(), component, persistentSiblings) ?: return false
        operations.forEach { runCatching { parent.bringComponentToTop(it) } }
        return true
    }

    // Components to bring to top, in order, so that [component] ends above its persistent siblings;
    // null when none of the persistent siblings lies above it.
    fun relativeLayerOperations(
        children: List<UIComponentAPI>,
        component: UIComponentAPI,
        persistentSiblings: Collection<UIComponentAPI>
    ): List<UIComponentAPI>? {
        val index = children.indexOfFirst { it === component }
        if (index < 0 || index == children.lastIndex) return null
        val persistent = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>()).also {
            it.addAll(persistentSiblings)
        }
        val above = children.drop(index + 1)
        if (above.none(persistent::contains)) return null
        // Raising component first and then each non-persistent sibling above it keeps those
        // siblings over it while persistent ones end beneath. For example, children [w,d,x,p] with
        // component d and persistent {p} give [d,x], ending as [w,p,d,x].
        val raise = buildList {
            add(component)
            addAll(above.filterNot(persistent::contains))
        }
        return raise
    }
}
