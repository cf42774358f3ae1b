/*
 * Builds an expandable native tooltip whose content comes from a caller-supplied builder, then
 * registers it on a UI component through a registration method picked by tooltip location. attach
 * returns true on success and false when anything throws, so callers can fall back. When UI
 * diagnostics are enabled, both attach and dumpMounted log events. They share one set of keys so
 * each distinct event is logged only once.
 */
package calvavo.ui

import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import com.fs.starfarer.ui.impl.StandardTooltipV2Expandable
import java.util.Collections
import java.util.LinkedHashSet
import calvavo.RFDebugLog
import calvavo.RefitSettings

object NativeTooltip {
    /**
     * Keys of events already logged. An add that returns false suppresses a repeat. Entries are
     * never removed, so the set grows with each distinct key.
     */
    private val dumped = Collections.synchronizedSet(LinkedHashSet<String>())

    fun attach(
        target: UIComponentAPI,
        width: Float,
        location: TooltipMakerAPI.TooltipLocation,
        create: TooltipMakerAPI.() -> Unit
    ): Boolean {
        return try {
            // createImpl ignores the expanded flag, so the builder produces the same content in
            // both states.
            val tooltip = object : StandardTooltipV2Expandable(width, false, true) {
                override fun createImpl(expanded: Boolean) {
                    create()
                }
            }
            // Exhaustive over the four locations; for example, BELOW selects "addTooltipBelow".
            val method = when (location) {
                TooltipMakerAPI.TooltipLocation.LEFT -> "addTooltipLeft"
                TooltipMakerAPI.TooltipLocation.RIGHT -> "addTooltipRight"
                TooltipMakerAPI.TooltipLocation.ABOVE -> "addTooltipAbove"
                TooltipMakerAPI.TooltipLocation.BELOW -> "addTooltipBelow"
            }
            // The call goes against the StandardTooltipV2Expandable class, with the target and
            // tooltip as arguments. Any Throwable thrown here lands in the catch and yields false.
            GameAccess.invoke(
                StandardTooltipV2Expandable::class.java,
                method,
                target,
                tooltip
            )
            // The key holds the target class and method but not the width or tooltip. A second
            // registration of the same class at the same location therefore logs nothing.
            val key = "registered|" + target.javaClass.name + '|' + method
            if (RefitSettings.dumpUiDiagnostics && dumped.add(key)) {
                RFDebugLog.event(
                    "tooltip",
                    "registered",
                    linkedMapOf(
                        "targetClass" to target.javaClass.name,
                        "method" to method,
                        "location" to location.name,
                        "width" to width
                    )
                )
            }
            true
        } catch (throwable: Throwable) {
            // The failure key includes the message, so different messages for one class are logged
            // separately; a null message becomes an empty string.
            val key = "failed|" + target.javaClass.name + '|' +
                throwable.javaClass.name + '|' + (throwable.message ?: "")
            if (RefitSettings.dumpUiDiagnostics && dumped.add(key)) {
                RFDebugLog.event(
                    "tooltip",
                    "registration_failed",
                    linkedMapOf(
                        "targetClass" to target.javaClass.name,
                        "location" to location.name,
                        "error" to (
                            throwable.javaClass.name + ": " + (throwable.message ?: "")
                            )
                    )
                )
            }
            false
        }
    }

    /**
     * Walks upward from the target through getParent and records each node's class, position, size
     * and index among its parent's children. The walk stops after 16 levels, or when the parent
     * lookup fails or does not yield a panel.
     */
    fun dumpMounted(context: String, target: UIComponentAPI) {
        if (!RefitSettings.dumpUiDiagnostics) return
        val chain = mutableListOf<Map<String, Any?>>()
        var current: Any? = target
        var depth = 0
        while (current is UIComponentAPI && depth < 16) {
            val node = current
            val parent = runCatching {
                GameAccess.invoke(node, "getParent") as? UIPanelAPI
            }.getOrNull()
            val siblings = if (parent != null) {
                runCatching {
                    GameAccess.invoke(parent, "getChildrenCopy") as? List<*>
                }.getOrNull() ?: emptyList<Any?>()
            } else emptyList<Any?>()
            // Compares by identity. The index is -1 when the node is absent from its parent's
            // children or has no parent.
            val siblingIndex = siblings.indexOfFirst { it === node }
            chain += linkedMapOf<String, Any?>(
                "depth" to depth,
                "class" to node.javaClass.name,
                "x" to node.position.x,
                "y" to node.position.y,
                "width" to node.position.width,
                "height" to node.position.height,
                "siblingIndex" to siblingIndex,
                "siblingCount" to siblings.size
            )
            current = parent
            depth++
        }
        // Builds a signature such as "A:2/5>B:0/1". Positions are left out, so moving the same
        // tree does not produce a new log entry.
        val signature = chain.joinToString(">") {
            "" + it["class"] + ':' + it["siblingIndex"] + '/' + it["siblingCount"]
        }
        if (!dumped.add(context + '|' + signature)) return
        // A failed lookup yields null instead of aborting the dump.
        val tooltipClass = runCatching {
            GameAccess.invoke(target, "getTooltip")?.javaClass?.name
        }.getOrNull()
        val topAncestorClass = runCatching {
            GameAccess.invoke(target, "findTopAncestor")?.javaClass?.name
        }.getOrNull()
        RFDebugLog.event(
            "tooltip",
            "mounted_tree",
            linkedMapOf(
                "context" to context,
                "targetClass" to target.javaClass.name,
                "tooltipClass" to tooltipClass,
                "topAncestorClass" to topAncestorClass,
                "chain" to chain
            )
        )
    }
}
