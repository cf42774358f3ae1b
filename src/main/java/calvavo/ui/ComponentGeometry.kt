/*
 * Getter-style access to a component's size, edges, parent and children, in both call forms the
 * mod uses: getWidth(component) and component.getWidth(). Each reads the extensions in
 * PickerGeometry.
 */
package calvavo.ui

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI

fun getWidth(component: UIComponentAPI): Float = component.width
fun getHeight(component: UIComponentAPI): Float = component.height
fun getLeft(component: UIComponentAPI): Float = component.left
fun getBottom(component: UIComponentAPI): Float = component.bottom
fun getRight(component: UIComponentAPI): Float = component.right
fun getTop(component: UIComponentAPI): Float = component.top
/**
 * The result is nullable, so callers of either form must handle a component that reports no
 * parent.
 */
fun getParent(component: UIComponentAPI): UIPanelAPI? = component.parent
fun getChildrenCopy(panel: UIPanelAPI): List<UIComponentAPI> = panel.childrenCopy
fun setWidth(component: UIComponentAPI, value: Float) { component.width = value }
fun setHeight(component: UIComponentAPI, value: Float) { component.height = value }

/**
 * Both forms need JvmName: otherwise each extension compiles to the same JVM signature as the
 * top-level function of the same name, for example getWidth(UIComponentAPI), and the two
 * declarations clash.
 */
@JvmName("widthOf") fun UIComponentAPI.getWidth(): Float = width
@JvmName("heightOf") fun UIComponentAPI.getHeight(): Float = height
@JvmName("leftOf") fun UIComponentAPI.getLeft(): Float = left
@JvmName("bottomOf") fun UIComponentAPI.getBottom(): Float = bottom
@JvmName("rightOf") fun UIComponentAPI.getRight(): Float = right
@JvmName("topOf") fun UIComponentAPI.getTop(): Float = top
@JvmName("parentOf") fun UIComponentAPI.getParent(): UIPanelAPI? = parent
@JvmName("childrenOf") fun UIPanelAPI.getChildrenCopy(): List<UIComponentAPI> = childrenCopy
/**
 * These setters assign through the same width and height properties as setWidth(component, value)
 * and setHeight(component, value), so both forms change the size in exactly the same way.
 */
@JvmName("widthTo") fun UIComponentAPI.setWidth(value: Float) { width = value }
@JvmName("heightTo") fun UIComponentAPI.setHeight(value: Float) { height = value }
