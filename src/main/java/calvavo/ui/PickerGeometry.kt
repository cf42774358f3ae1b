/*
 * Adds extensions over game UI components. Size, edges and centres come from the component's
 * position. Align offsets, parent and children are read through GameAccess, and a one-unit border
 * is drawn with GL rectangles.
 */
package calvavo.ui

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import org.lwjgl.opengl.GL11

var UIComponentAPI.width: Float
    get() = position.width
    set(value) { position.setSize(value, position.height) }

var UIComponentAPI.height: Float
    get() = position.height
    set(value) { position.setSize(position.width, value) }

val UIComponentAPI.left: Float get() = position.x
val UIComponentAPI.bottom: Float get() = position.y
val UIComponentAPI.right: Float get() = position.x + position.width
val UIComponentAPI.top: Float get() = position.y + position.height
val UIComponentAPI.centerX: Float get() = position.centerX
val UIComponentAPI.centerY: Float get() = position.centerY

// Not exposed by the API, so it is read reflectively.
val UIComponentAPI.parent: UIPanelAPI?
    get() = GameAccess.invoke(this, "getParent") as? UIPanelAPI

/**
 * Read through GameAccess, but written through the position API.
 */
var UIComponentAPI.xAlignOffset: Float
    get() = GameAccess.invoke(position, "getXAlignOffset") as Float
    set(value) = position.setXAlignOffset(value)

var UIComponentAPI.yAlignOffset: Float
    get() = GameAccess.invoke(position, "getYAlignOffset") as Float
    set(value) = position.setYAlignOffset(value)

fun UIComponentAPI.setSize(w: Float, h: Float) {
    position.setSize(w, h)
}

fun UIComponentAPI.fillParent(parent: UIComponentAPI) {
    // Resizes or re-anchors only when off by more than 0.1, which skips redundant position calls.
    if (kotlin.math.abs(width - parent.width) > 0.1f || kotlin.math.abs(height - parent.height) > 0.1f) {
        position.setSize(parent.width, parent.height)
    }
    if (kotlin.math.abs(left - parent.left) > 0.1f || kotlin.math.abs(top - parent.top) > 0.1f) {
        // Anchors the component at zero offset from the top-left.
        position.inTL(0f, 0f)
    }
}

val UIPanelAPI.childrenCopy: List<UIComponentAPI>
    get() = GameAccess.invoke(this, "getChildrenCopy") as List<UIComponentAPI>

/**
 * Keeps only the children on which GameAccess finds a method matching the name.
 */
fun UIPanelAPI.allChildsWithMethod(name: String): List<UIComponentAPI> =
    childrenCopy.filter { GameAccess.getMethodsMatching(it, name).isNotEmpty() }

fun drawBorder(l: Float, b: Float, r: Float, t: Float) {
    // Each rectangle is a one-unit strip inside the box edge, in the order bottom, top, left,
    // right, and the corners overlap.
    GL11.glRectf(l, b, r, b + 1f)
    GL11.glRectf(l, t - 1f, r, t)
    GL11.glRectf(l, b, l + 1f, t)
    GL11.glRectf(r - 1f, b, r, t)
}
