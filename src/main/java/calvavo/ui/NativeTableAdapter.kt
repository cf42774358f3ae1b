/*
 * Reads and changes a native game table through reflective GameAccess calls: its header, columns,
 * rows, row data, scroller, row order and layout sizes. Reads wrap each call in runCatching and
 * return null or an empty list on failure. Multi-row changes run inside suspendRecompute and
 * resumeRecompute, and resume only when the suspend call succeeded. Width resizing records each
 * component's first-seen width in a weak map, so later calls keep working from that recorded
 * width.
 */
package calvavo.ui

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal object NativeTableAdapter {
    fun header(table: UIPanelAPI): Any? {
        return runCatching { GameAccess.invoke(table, "getHeader") }.getOrNull()
    }

    /**
     * Returns an empty list when there is no header or getColumns does not return a list, and
     * drops null entries.
     */
    fun columns(table: UIPanelAPI): List<Any> {
        return runCatching {
            val header = header(table)
            @Suppress("UNCHECKED_CAST")
            (header?.let { GameAccess.invoke(it, "getColumns") } as? List<Any?>)
        }.getOrDefault(emptyList()).orEmpty().filterNotNull()
    }

    fun rows(table: UIPanelAPI): List<Any> {
        @Suppress("UNCHECKED_CAST")
        return (runCatching { GameAccess.invoke(table, "getRows") as? List<Any?> }.getOrDefault(emptyList()).orEmpty()).filterNotNull()
    }

    fun data(row: Any): Any? {
        return runCatching { GameAccess.invoke(row, "getData") }.getOrNull()
    }

    fun scroller(table: UIPanelAPI): Any? {
        return runCatching {
            val list = GameAccess.invoke(table, "getList")
            list?.let { GameAccess.invoke(it, "getScroller") }
        }.getOrNull()
    }

    /**
     * Returns the scroller even if saving fails, so the caller can pass it to restoreScroll after
     * a rebuild; returns null when the table has no scroller.
     */
    fun saveScroll(table: UIPanelAPI): Any? {
        val scroller = scroller(table) ?: return null
        runCatching { GameAccess.invoke(scroller, "saveVerticalScrollState") }
        return scroller
    }

    fun restoreScroll(scroller: Any?) {
        runCatching { scroller?.let { GameAccess.invoke(it, "restoreVerticalScrollState") } }
    }

    fun rebuild(dialog: UIPanelAPI) {
        // Not wrapped in runCatching, so a failing updateTable call reaches the caller.
        GameAccess.invoke(dialog, "updateTable")
    }

    fun remove(table: UIPanelAPI, rows: Collection<Any>) {
        if (rows.isEmpty()) return
        val suspended = runCatching {
            GameAccess.invoke(table, "suspendRecompute")
            true
        }.getOrDefault(false)
        try {
            // An exception from removeRow stops the loop and leaves earlier rows removed, but the
            // finally block still resumes recompute.
            rows.forEach { GameAccess.invoke(table, "removeRow", it) }
        } finally {
            if (suspended) {
                runCatching { GameAccess.invoke(table, "resumeRecompute") }
            }
        }
    }

    /**
     * Rewrites the live list returned by getRows in place. Accepts ordered only when it has the
     * same size and the same distinct elements as that list.
     */
    fun reorder(table: UIPanelAPI, ordered: List<Any?>): Boolean {
        val nativeRows = runCatching {
            @Suppress("UNCHECKED_CAST")
            GameAccess.invoke(table, "getRows") as? MutableList<Any?>
        }.getOrNull() ?: return false
        if (nativeRows.size != ordered.size || nativeRows.toSet() != ordered.toSet()) return false

        // Returns early when the rows are already in this order, so recompute is not suspended.
        if (nativeRows == ordered) return true
        val original = nativeRows.toList()
        val suspended = runCatching {
            GameAccess.invoke(table, "suspendRecompute")
            true
        }.getOrDefault(false)
        return try {
            nativeRows.clear()
            nativeRows.addAll(ordered)
            true
        } catch (error: RuntimeException) {
            runCatching {
                nativeRows.clear()
                nativeRows.addAll(original)
            }
            false
        } finally {
            if (suspended) {
                runCatching { GameAccess.invoke(table, "resumeRecompute") }
            }
        }
    }

    fun viewport(table: UIPanelAPI): NativeTableViewport {
        val header = header(table)
        // The body is the largest-area child panel, other than the header, that is wider than half
        // the table and taller than 1. For a 400-wide table, a 150-wide child is skipped. With no
        // such child, the table itself is used, and the result is the overlap of the table and
        // body bounds.
        val body = getChildrenCopy(table)
            .filterIsInstance<UIPanelAPI>()
            .filter {
                it !== header &&
                    getWidth(it) > getWidth(table) * 0.5f &&
                    getHeight(it) > 1f
            }
            .maxByOrNull { getWidth(it) * getHeight(it) }
            ?: table
        return NativeTableViewport(
            max(getLeft(table), getLeft(body)),
            max(getBottom(table), getBottom(body)),
            min(getRight(table), getRight(body)),
            min(getTop(table), getTop(body))
        )
    }

    fun resizeContentWidth(table: UIPanelAPI, oldWidth: Float, newWidth: Float) {
        val reduction = oldWidth - newWidth
        if (abs(reduction) < 0.1f) return
        val header = header(table)
        // Compares by identity, so each component is visited once even when it compares equal to
        // another.
        val visited = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
        fun visit(component: UIComponentAPI, depth: Int) {
            // Stops below depth 4 and never enters the header's subtree.
            if (depth > 4 || component === header || !visited.add(component)) return
            if (component !== table) {
                // A width within 12 of oldWidth counts as stretched with the table. With old 500
                // and new 450, a 495-wide child is recorded and set to 445, while a 300-wide child
                // is left alone. Once recorded, a child is resized on every later call.
                val original = originalWidths[component] ?: getWidth(component).takeIf {
                    abs(it - oldWidth) <= 12f
                }?.also { originalWidths[component] = it }
                if (original != null) {
                    setWidth(component, max(1f, original - reduction))
                    GameAccess.invoke(component.position, "recompute")
                }
            }
            if (component is UIPanelAPI) getChildrenCopy(component).forEach { visit(it, depth + 1) }
        }
        visit(table, 0)
    }

    /**
     * Keep the header in place and let the two body layers below it follow the
     * new viewport height.
     */
    fun resizeViewportHeight(table: UIPanelAPI, oldHeight: Float, newHeight: Float) {
        val delta = newHeight - oldHeight
        if (abs(delta) < 0.1f) return
        // Treats the first child as the header.
        val header = getChildrenCopy(table).firstOrNull() ?: return
        getChildrenCopy(table).filterIsInstance<UIPanelAPI>().forEach { container ->
            if (getHeight(container) !in (oldHeight - 35f)..oldHeight) return@forEach
            setHeight(container, max(1f, getHeight(container) + delta))
            container.position.belowLeft(header, 3f)
            GameAccess.invoke(container.position, "recompute")
            getChildrenCopy(container).filterIsInstance<UIPanelAPI>().forEach { viewport ->
                if (getHeight(viewport) !in (oldHeight - 40f)..oldHeight) return@forEach
                setHeight(viewport, max(1f, getHeight(viewport) + delta))
                viewport.position.setLocation(getLeft(container), getBottom(container))
                GameAccess.invoke(viewport.position, "recompute")
            }
        }
    }

    // Widths seen before the first resize, so later resizes stay relative to them.
    private val originalWidths = WeakHashMap<UIComponentAPI, Float>()
}
