/*
 * Runs a list of OverlayBehavior objects sorted by layer. render draws them from the lowest layer
 * up inside a saved GL attribute state. processInput asks them from the highest layer down to turn
 * mouse events over the panel into UiCommands. advance sends the queued commands to
 * commandHandler, then advances every behavior. Commands wait until the next advance, and
 * requestRefresh fires at most once per advance. panel must be set before any callback runs.
 */
package calvavo.ui

import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import java.util.ArrayDeque
import org.lwjgl.opengl.GL11

class PickerOverlay : BaseCustomUIPanelPlugin(), PickerPart {
    override lateinit var panel: CustomPanelAPI
    var commandHandler: (UiCommand) -> Boolean = { false }
    var requestRefresh: () -> Unit = {}

    private val behaviors = mutableListOf<OverlayBehavior>()
    private val pendingCommands = ArrayDeque<UiCommand>()
    private var mouseX = Float.NaN
    private var mouseY = Float.NaN

    fun install(behavior: OverlayBehavior) {
        // Installing the same behavior twice does nothing. sortBy is stable, so equal layers keep
        // their install order.
        if (behavior !in behaviors) {
            behaviors.add(behavior)
            behaviors.sortBy { it.layer }
        }
    }

    fun render(layer: Int = 10, callback: (OverlayContext, Float) -> Unit) = install(RenderBehavior(layer, callback))

    fun input(layer: Int = 20, callback: (OverlayContext, InputEventAPI) -> UiCommand?) = install(InputBehavior(layer, callback))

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
        // The pointer is tracked even for consumed events or events outside the panel, so render
        // contexts see the latest position.
        events.firstOrNull { it.isMouseEvent }?.let { mouseX = it.x; mouseY = it.y }
        events.forEach { event ->
            if (event.isConsumed || !event.isMouseEvent || !panel.contains(event.x, event.y)) return@forEach
            mouseX = event.x; mouseY = event.y
            val context = context()
            // 从最高层开始询问，第一个返回命令的 behavior 生效
            val command = behaviors.asReversed().firstNotNullOfOrNull { it.command(context, event) } ?: return@forEach
            pendingCommands.addLast(command)
            event.consume()
        }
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
