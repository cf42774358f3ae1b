/*
 * Runs a list of OverlayBehavior objects sorted by layer. render draws them from the lowest layer
 * up inside a saved GL attribute state. processInput asks them from the highest layer down to turn
 * mouse events over the panel into UiCommands. advance sends the queued commands to
 * commandHandler, then advances every behavior. Commands wait until the next advance, and
 * requestRefresh fires at most once per advance. panel must be set before any callback runs.
 *
 * Mounts picker panels onto a host panel and tests whether a point lies inside a component.
 * attachOverlay creates a custom panel driven by a new PickerOverlay and hands both to a build
 * callback. mountPickerRail sizes a FilterRow to at least the view height and lets the layout
 * arrange and insert into it. Only when the content is taller than the view does it move that rail
 * into a scrolling shell, whose offset is restored from and saved to NativePicker for each dialog.
 */
package calvavo.ui

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.NativePicker
import java.util.ArrayDeque
import org.lwjgl.opengl.GL11

class PickerOverlay : BaseCustomUIPanelPlugin(), PickerPart {
    lateinit var panel: CustomPanelAPI
    var commandHandler: (UiCommand) -> Boolean = { false }
    var requestRefresh: () -> Unit = {}

    private val behaviors = mutableListOf<OverlayBehavior>()
    private val pendingCommands = ArrayDeque<UiCommand>()
    internal var mouseX = Float.NaN
    internal var mouseY = Float.NaN

    fun install(behavior: OverlayBehavior) {
        // Installing the same behavior twice does nothing. sortBy is stable, so equal layers keep
        // their install order.
        if (behavior !in behaviors) {
            behaviors.add(behavior)
            behaviors.sortBy { it.layer }
        }
    }

    fun render(layer: Int = OverlayLayers.DECORATION, callback: (OverlayContext, Float) -> Unit) = install(RenderBehavior(layer, callback))

    fun input(layer: Int = OverlayLayers.ROW_ACTION, callback: (OverlayContext, InputEventAPI) -> UiCommand?) = install(InputBehavior(layer, callback))

    private fun context() = OverlayContext(panel, mouseX, mouseY)

    override fun render(alphaMult: Float) {
        // The pop in finally restores the GL state even if a behavior throws.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS)
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D)
            GL11.glEnable(GL11.GL_BLEND)
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
            val context = context()
            behaviors.forEach { it.render(context, alphaMult) }
        } finally {
            GL11.glPopAttrib()
        }
    }

    override fun processInput(events: List<InputEventAPI>) {
        events.forEach { event ->
            if (event.isConsumed || !event.isMouseEvent || !panel.contains(event.x, event.y)) return@forEach
            mouseX = event.x; mouseY = event.y
            val context = context()
            // 从最高层开始询问，第一个返回命令的 behavior 生效
            val command = behaviors.asReversed().firstNotNullOfOrNull { it.command(context, event) } ?: return@forEach
            pendingCommands.addLast(command)
            event.consume()
        }
        // The pointer is tracked even for consumed events or events outside the panel, so render
        // contexts see the latest position.
        events.lastOrNull { it.isMouseEvent }?.let { mouseX = it.x; mouseY = it.y }
    }

    override fun advance(amount: Float) {
        var refresh = false
        // The handler comes before "||", so every command is handled even after refresh is already
        // true.
        while (pendingCommands.isNotEmpty()) refresh = commandHandler(pendingCommands.removeFirst()) || refresh
        if (refresh) requestRefresh()
        val context = context()
        behaviors.forEach { it.advance(context, amount) }
    }
}

/**
 * All four edges are inclusive, so a point on the border counts as inside; y is tested with bottom
 * as the lower bound and top as the upper.
 */
fun contains(component: UIComponentAPI, x: Float, y: Float): Boolean =
    x >= component.left && x <= component.right && y >= component.bottom && y <= component.top

@JvmName("containsPoint")
fun UIComponentAPI.contains(x: Float, y: Float): Boolean = contains(this, x, y)

fun UIPanelAPI.attachOverlay(
    width: Float,
    height: Float,
    build: (CustomPanelAPI, PickerOverlay) -> Unit
): CustomPanelAPI {
    val overlay = PickerOverlay()
    val panel = Global.getSettings().createCustom(width, height, overlay)!!
    // The overlay gets its panel before the panel is added or build runs, so the callback receives
    // an already linked pair.
    overlay.panel = panel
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
    shell.afterAdvance = {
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
