/*
 * Mounts picker panels onto a host panel and tests whether a point lies inside a component.
 * attachOverlay creates a custom panel driven by a new PickerOverlay and hands both to a build
 * callback. mountPickerRail sizes a FilterRow to at least the view height and lets the layout
 * arrange and insert into it. Only when the content is taller than the view does it move that rail
 * into a scrolling shell, whose offset is restored from and saved to NativePicker for each dialog.
 */
package calvavo.ui

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.NativePicker

/**
 * All four edges are inclusive, so a point on the border counts as inside; y is tested with bottom
 * as the lower bound and top as the upper.
 */
fun contains(component: UIComponentAPI, x: Float, y: Float): Boolean =
    x >= component.left && x <= component.right && y >= component.bottom && y <= component.top

fun UIPanelAPI.attachOverlay(
    width: Float,
    height: Float,
    build: (CustomPanelAPI, PickerOverlay) -> Unit
): CustomPanelAPI {
    val overlay = PickerOverlay()
    val panel = Global.getSettings().createCustom(width, height, overlay)!!
    // The overlay gets its panel before the panel is added or build runs, so the callback receives
    // an already linked pair.
    overlay.setPanel(panel)
    addComponent(panel)
    build(panel, overlay)
    return panel
}
fun UIPanelAPI.attachScrollableSidebar(
    x: Float,
    y: Float,
    viewWidth: Float,
    viewHeight: Float,
    content: UIPanelAPI,
    contentHeight: Float,
    dialog: UIPanelAPI
): UIPanelAPI {
    // The content is taken off this panel before it is added to the scroll element below.
    removeComponent(content)
    val shell = FilterRow(this, viewWidth, viewHeight, dialog)
    shell.opaque = true
    val scrollContent = NativeControls.scrollContent(shell.panel, viewWidth, viewHeight, contentHeight)
    content.position.setSize(scrollContent.contentWidth, scrollContent.contentHeight)
    scrollContent.element.addCustom(content, 0f)
    NativeControls.attach(shell.panel, scrollContent)
    shell.panel.position.inTL(x, y)
    bringComponentToTop(shell.panel)
    // Restores the scroll offset saved for this dialog; after each advance the current offset is
    // saved again, with 0 when there is no scroller and any failure ignored.
    scrollContent.scroller?.yOffset = NativePicker.sidebarScroll(dialog)
    shell.setAfterAdvance {
        runCatching { NativePicker.rememberSidebarScroll(dialog, scrollContent.scroller?.yOffset ?: 0f) }
    }
    return shell.panel
}
fun UIPanelAPI.mountPickerRail(
    x: Float,
    y: Float,
    viewWidth: Float,
    viewHeight: Float,
    contentWidth: Float,
    contentHeight: Float,
    layout: PanelLayout,
    dialog: UIPanelAPI
): CustomPanelAPI {
    // For example, content 800 tall in a 600 view scrolls, and the rail is built 800 tall; with
    // content 400 it stays 600 and is used directly.
    val scrollable = contentHeight > viewHeight
    val rail = FilterRow(this, viewWidth, maxOf(contentHeight, viewHeight), dialog)
    rail.opaque = true
    rail.panel.position.inTL(x, y)

    layout.arrange(contentWidth)
    layout.insert(rail)

    val surface = if (scrollable) {
        attachScrollableSidebar(x, y, viewWidth, viewHeight, rail.panel, contentHeight, dialog) as CustomPanelAPI
    } else {
        rail.panel
    }
    bringComponentToTop(surface)
    return surface
}
