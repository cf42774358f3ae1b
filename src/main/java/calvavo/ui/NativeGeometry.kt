/*
 * Captures the on-screen rectangles of a dialog and two of its parts as one GeometrySignature.
 */
package calvavo.ui

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI

internal object NativeGeometry {
    fun read(dialog: UIPanelAPI, inner: UIPanelAPI, list: UIComponentAPI): GeometrySignature =
        GeometrySignature(dialog.actualRect(), inner.actualRect(), list.actualRect())
}

/**
 * Copies position x, y, width and height at the moment of the call.
 */
fun UIComponentAPI.actualRect(): ActualRect =
    ActualRect(position.x, position.y, position.width, position.height)
