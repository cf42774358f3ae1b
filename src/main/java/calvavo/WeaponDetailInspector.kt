/*
 * Builds a weapon detail overlay over a native picker frame and runs it frame by frame. attach
 * pairs each picker entry and each mounted weapon component with its spec, then creates a custom
 * panel driven by InspectorPlugin and mounts it on the frame. On each advance the plugin polls
 * DetailActivation with the Ctrl/Alt state, picks the target under the cursor, rebuilds a scrolled
 * content page for its spec, and fades the panel, close control and sidebar in or out.
 * processInput only sets pendingDismiss, which the next advance acts on. activation, currentId and
 * currentSpec together decide visibility.
 */
package calvavo

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.ArrayDeque
import java.util.IdentityHashMap
import org.lwjgl.opengl.GL11
import calvavo.ui.ContentBox
import calvavo.ui.DetailCloseControl
import calvavo.ui.DetailCloseControlFactory
import calvavo.ui.DetailOverlayLayout
import calvavo.ui.LayoutInsets
import calvavo.ui.LayoutRect
import calvavo.ui.NativeControls
import calvavo.ui.PickerPart
import calvavo.ui.ResponsiveMetrics
import calvavo.ui.bottom
import calvavo.ui.childrenCopy
import calvavo.ui.contains
import calvavo.ui.height
import calvavo.ui.left
import calvavo.ui.right
import calvavo.ui.top
import calvavo.ui.width

internal object WeaponDetailInspector {

    fun attach(
        frame: NativePicker.Frame,
        bounds: LayoutRect,
        mountedSpec: WeaponSpecAPI?,
        installed: WeaponAPI?,
        sidebarSurface: UIComponentAPI?,
    ) {
        // When disabled, no panel or plugin is created at all.
        val mode = RefitSettings.weaponDetailMode
        if (mode == DetailActivationMode.DISABLED) return
        // Entries whose component is not a UIComponentAPI, or that have no spec, are dropped.
        val targets = NativePicker.entries(frame.list, WeaponSpecAPI::class.java)
            .mapNotNull { target ->
                val component = target.component as? UIComponentAPI ?: return@mapNotNull null
                val spec = target.spec ?: return@mapNotNull null
                component to spec
            }.toMutableList()
        // Mounted components come after the entries, so distinctBy, which keeps the first
        // occurrence, keeps the entry's pairing when a component appears in both.
        mountedSpec?.let { spec ->
            NativePicker.mountedWeaponComponents(frame, spec).forEach { component ->
                targets.add(component to spec)
            }
        }
        // With no hoverable component nothing is attached, even when mountedSpec is set.
        if (targets.isEmpty()) return
        // The same component may be listed both as an entry and as a mounted weapon.
        val uniqueTargets = targets.distinctBy { System.identityHashCode(it.first) }
        val plugin = InspectorPlugin(
            frame,
            uniqueTargets,
            mountedSpec,
            installed,
            sidebarSurface,
            bounds.width,
            bounds.height,
            mode,
        )
        // The plugin exists before the panel because createCustom needs it. panel is assigned back
        // before installControls or any advance reads the lateinit field.
        val panel = Global.getSettings().createCustom(
            bounds.width,
            bounds.height,
            plugin,
        )
        plugin.panel = panel
        plugin.installControls()
        frame.mountOverlay(panel, bounds)
    }

    private class InspectorPlugin(
        private val frame: NativePicker.Frame,
        private val targets: List<Pair<UIComponentAPI, WeaponSpecAPI>>,
        private val mountedSpec: WeaponSpecAPI?,
        private val installed: WeaponAPI?,
        private val sidebarSurface: UIComponentAPI?,
        private val width: Float,
        private val height: Float,
        private val mode: DetailActivationMode,
    ) : BaseCustomUIPanelPlugin(), PickerPart {

        /**
         * Assigned by attach right after createCustom. Reading it earlier throws.
         */
        lateinit var panel: CustomPanelAPI

        /**
         * Replaced with a fresh instance whenever the lifecycle revision changes.
         */
        private var activation = DetailActivation(mode)
        private var closeControl: DetailCloseControl? = null
        /**
         * Set by processInput and consumed at the start of the next advance.
         */
        private var pendingDismiss = false
        /**
         * Set only by a successful rebuild. Together with activation.active, it gates visibility
         * and the backdrop.
         */
        private var currentId: String? = null
        private var currentSpec: WeaponSpecAPI? = null
        private var contentPage: CustomPanelAPI? = null
        /**
         * Keyed by identity, holding each sidebar component's opacity from before hiding.
         */
        private val sidebarOpacity = IdentityHashMap<UIComponentAPI, Float>()
        private var sidebarHidden = false
        /**
         * A mismatch with CtrlState in advance means the overlay must reset.
         */
        private var lifecycleRevision: Long = CtrlState.lifecycleRevision

        /**
         * Only TOGGLE_ALT gets a close control. In other modes closeControl stays null, so its
         * checks in advance and rebuild do nothing.
         */
        fun installControls() {
            if (mode != DetailActivationMode.TOGGLE_ALT) return
            val screen = Global.getSettings()
            val metrics = ResponsiveMetrics.forScreen(screen.screenWidth, screen.screenHeight)
            closeControl = DetailCloseControlFactory.add(
                panel,
                DetailOverlayLayout.close(width, metrics),
                metrics.controlWidth,
            )
        }

        override fun advance(amount: Float) {
            // The reset runs first so that a stale activation is never polled.
            if (lifecycleRevision != CtrlState.lifecycleRevision) {
                lifecycleRevision = CtrlState.lifecycleRevision
                dismiss()
                activation = DetailActivation(mode)
            }
            if (pendingDismiss) {
                pendingDismiss = false
                dismiss()
            }
            // The checked state works as a click latch: it is cleared so the next click registers
            // again.
            if (closeControl?.button?.isChecked == true) {
                closeControl?.button?.isChecked = false
                dismiss()
            }
            val update = activation.poll(CtrlState.altHeld, CtrlState.altPressRevision)
            if (update.dismiss) dismiss()
            // Prefer the smallest component under the cursor.
            val componentTarget = if (
                update.acquireTarget &&
                CtrlState.mouseX.isFinite() &&
                CtrlState.mouseY.isFinite()
            ) {
                // Among targets containing the cursor, the smallest area wins. For example,
                // components of 100×40 (4000) and 300×200 (60000) both under the cursor give the
                // 100×40 one.
                targets
                    .asSequence()
                    .filter {
                        it.first.contains(
                            CtrlState.mouseX,
                            CtrlState.mouseY,
                        )
                    }
                    .minByOrNull { it.first.width * it.first.height }
            } else {
                null
            }
            // The fallback uses mountedSpec when the cursor is over the mounted header. The pair
            // has no component, only the spec.
            val target = componentTarget
                ?: mountedSpec?.takeIf {
                    update.acquireTarget &&
                        NativePicker.containsMountedHeader(
                            frame,
                            CtrlState.mouseX,
                            CtrlState.mouseY,
                        )
                }?.let { null to it }
            // rebuild runs on every frame that yields a target. A failed rebuild dismisses and
            // leaves currentSpec unchanged.
            if (target != null) {
                DetailTargetOwnership.claimPicker(CtrlState.altPressRevision)
                val ok = runCatching {
                    rebuild(target.second)
                }.isSuccess
                if (ok) {
                    currentSpec = target.second
                    activation.shown()
                } else {
                    dismiss()
                }
            }
            // Hiding sets opacity to 0 instead of removing the panel, so it stays mounted.
            val visible = activation.active && currentSpec != null && currentId != null
            panel.opacity = if (visible) 1f else 0f
            closeControl?.surface?.opacity = if (visible) 1f else 0f
            // setSidebarHidden ignores repeated calls with the same value, so calling it every
            // frame is cheap.
            setSidebarHidden(visible)
            DetailInputOwnership.setVisible(this, visible)
        }

        override fun processInput(events: List<InputEventAPI>) {
            // Escape takes priority over outside clicks. Both defer the dismissal to advance.
            if (DetailInputOwnership.consumeEscape(events, activation.active)) {
                pendingDismiss = true
                return
            }
            if (mode != DetailActivationMode.TOGGLE_ALT || !activation.active) return
            // Only unconsumed mouse-down events outside the panel bounds count.
            val outsidePress = events.any { event ->
                !event.isConsumed &&
                    event.isMouseDownEvent &&
                    !panel.contains(event.x, event.y)
            }
            if (outsidePress) pendingDismiss = true
        }

        /**
         * The content page stays attached while hidden. The cleared currentId stops renderBelow
         * and visibility.
         */
        private fun dismiss() {
            activation.dismiss()
            currentId = null
            currentSpec = null
            panel.opacity = 0f
            setSidebarHidden(false)
            DetailInputOwnership.setVisible(this, false)
        }

        // Hides the whole sidebar tree, remembering each component's opacity so it can be restored.
        private fun setSidebarHidden(hidden: Boolean) {
            // The flag flips even when there is no sidebar surface, keeping the state consistent
            // for later calls.
            if (hidden == sidebarHidden) return
            sidebarHidden = hidden
            val root = sidebarSurface ?: return
            if (hidden) {
                // Breadth-first walk over the whole tree. putIfAbsent keeps the first recorded
                // opacity if a component is reached twice.
                val queue = ArrayDeque<UIComponentAPI>()
                queue += root
                while (queue.isNotEmpty()) {
                    val component = queue.removeFirst()
                    sidebarOpacity.putIfAbsent(component, component.opacity)
                    component.opacity = 0f
                    (component as? UIPanelAPI)?.childrenCopy.orEmpty().forEach(queue::add)
                }
            } else {
                // Each restore is guarded so that one failing component does not stop the rest.
                // The map is cleared afterwards.
                sidebarOpacity.forEach { (component, opacity) ->
                    runCatching { component.opacity = opacity }
                }
                sidebarOpacity.clear()
            }
        }

        /**
         * Draws a near-black backdrop behind the panel. Alpha is 0.97 scaled by alphaMult, so 0.5
         * gives 0.485.
         */
        override fun renderBelow(alphaMult: Float) {
            if (!activation.active || currentId == null) return
            // Pushing and popping all attributes in finally restores texture and blend state for
            // later rendering.
            GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS)
            try {
                GL11.glDisable(GL11.GL_TEXTURE_2D)
                GL11.glEnable(GL11.GL_BLEND)
                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
                GL11.glColor4f(0.015f, 0.025f, 0.035f, alphaMult * 0.97f)
                GL11.glRectf(panel.left, panel.bottom, panel.right, panel.top)
            } finally {
                GL11.glPopAttrib()
            }
        }

        /**
         * The new page is fully built before the old one is removed. If extraction or rendering
         * throws, the previous page stays and advance dismisses.
         */
        private fun rebuild(spec: WeaponSpecAPI) {
            val screen = Global.getSettings()
            val viewportPadding = ResponsiveMetrics
                .forScreen(screen.screenWidth, screen.screenHeight)
                .padding
            // The content area is the panel inset by the same responsive padding on all four
            // sides.
            val contentBox = ContentBox.measure(
                width,
                height,
                LayoutInsets(
                    viewportPadding,
                    viewportPadding,
                    viewportPadding,
                    viewportPadding,
                ),
            )
            val viewportWidth = contentBox.content.width
            val viewportHeight = contentBox.content.height
            val replacement = Global.getSettings().createCustom(
                viewportWidth,
                viewportHeight,
                null,
            )
            val content = NativeControls.scrollContent(
                replacement,
                viewportWidth,
                viewportHeight,
            )
            val tooltip = content.element
            // Live weapon data is used only when the installed weapon's id matches the spec. An
            // exception counts as a mismatch.
            val liveWeapon = installed?.takeIf {
                runCatching { it.spec?.weaponId == spec.weaponId }.getOrDefault(false)
            }
            val snapshot = WeaponDetailExtractor.extract(spec, liveWeapon)
            val tableWidth = content.contentWidth
            WeaponDetailView.render(tooltip, snapshot, tableWidth)
            NativeControls.attach(replacement, content)
            // Removal errors are ignored so that the replacement is still added.
            contentPage?.let { runCatching { panel.removeComponent(it) } }
            panel.addComponent(replacement).inTL(contentBox.content.x, contentBox.content.y)
            // Keeps the close control above the newly added page.
            closeControl?.surface?.let(panel::bringComponentToTop)
            contentPage = replacement
            // currentId comes from the snapshot, not from the spec passed in.
            currentId = snapshot.weaponId
        }
    }
}
