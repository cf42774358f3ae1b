/*
 * Resizes a native picker dialog in place and places overlays on it. A Frame snapshots the dialog,
 * inner panel, list and filter geometry when it is built, and all later sizing is computed from
 * those snapshots. commitLayout stores a first-seen baseline per dialog, grows the dialog through
 * reflected float fields and setSize, then resizes and repositions the list and every component
 * added after it. mountOverlay attaches a custom panel at bounds measured from the inner panel.
 */
package calvavo

import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.WeakHashMap
import calvavo.ui.DialogViewportContext
import calvavo.ui.GameAccess
import calvavo.ui.LayoutRect
import calvavo.ui.getChildrenCopy
import calvavo.ui.getHeight
import calvavo.ui.getLeft
import calvavo.ui.getTop
import calvavo.ui.getWidth

object NativePicker {
    /**
     * Weak keys let a dialog's entry go once the dialog is collected; each dialog gets at most one
     * entry.
     */
    private val baselines = WeakHashMap<UIPanelAPI, Dimensions>()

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
