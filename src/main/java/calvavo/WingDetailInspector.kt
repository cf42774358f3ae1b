/*
 * Shows a detail overlay for fighter wings inside a refit picker. attach gathers wing components
 * from the picker list and from the mounted-wing display, then mounts a custom panel whose plugin
 * reads the Alt key and cursor state from CtrlState every frame. When activation asks for a
 * target, the spec under the cursor is rendered into a fresh scroll page, the overlay is made
 * opaque and the sidebar surface is hidden. Escape, clicks outside the panel, the close button,
 * activation results and a change in the lifecycle revision all lead to dismiss. panel must be
 * assigned before installControls is called and before advance runs.
 */
package calvavo

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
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
import calvavo.ui.contains
import calvavo.ui.getBottom
import calvavo.ui.getChildrenCopy
import calvavo.ui.getHeight
import calvavo.ui.getLeft
import calvavo.ui.getRight
import calvavo.ui.getTop
import calvavo.ui.getWidth

object WingDetailInspector {
    fun attach(
        frame: NativePicker.Frame,
        bounds: LayoutRect,
        installedSpec: FighterWingSpecAPI?,
        carrier: ShipAPI?,
        sidebarSurface: UIComponentAPI?,
    ) {
        val mode = RefitSettings.weaponDetailMode
        if (mode == DetailActivationMode.DISABLED) return
        // Each list entry is paired with its spec, and entries lacking a UIComponentAPI or a spec
        // are dropped. Mounted components are paired with the installed spec. distinctBy keeps the
        // first pair per component identity, so a list entry wins over a mounted duplicate.
        val targets = (NativePicker.entries(frame.list, FighterWingSpecAPI::class.java).mapNotNull {
            val component = it.component as? UIComponentAPI ?: return@mapNotNull null
            val spec = it.spec ?: return@mapNotNull null
            component to spec
        } + installedSpec?.let { spec ->
            NativePicker.mountedWingComponents(frame, spec).map { it to spec }
        }.orEmpty()).distinctBy { System.identityHashCode(it.first) }
        // With no targets nothing is created or mounted.
        if (targets.isEmpty()) return
        val plugin = InspectorPlugin(frame, targets, installedSpec, carrier, sidebarSurface, bounds.width, bounds.height, mode)
        // The panel is assigned before installControls because the close control is added to it.
        plugin.panel = Global.getSettings().createCustom(bounds.width, bounds.height, plugin)
        plugin.installControls()
        frame.mountOverlay(plugin.panel, bounds)
    }

    private class InspectorPlugin(
        private val frame: NativePicker.Frame,
        private val targets: List<Pair<UIComponentAPI, FighterWingSpecAPI>>,
        private val installedSpec: FighterWingSpecAPI?,
        private val carrier: ShipAPI?,
        private val sidebarSurface: UIComponentAPI?,
        private val width: Float,
        private val height: Float,
        private val mode: DetailActivationMode,
    ) : BaseCustomUIPanelPlugin(), PickerPart {
        lateinit var panel: CustomPanelAPI
        private var activation = DetailActivation(mode)
        private var closeControl: DetailCloseControl? = null
        private var pendingDismiss = false
        private var currentId: String? = null
        private var contentPage: CustomPanelAPI? = null
        /**
         * Original opacity of each sidebar component, keyed by identity, so
         * setSidebarHidden(false) can restore it.
         */
        private val sidebarOpacity = IdentityHashMap<UIComponentAPI, Float>()
        private var sidebarHidden = false
        /**
         * Snapshot of CtrlState's revision. A mismatch in advance dismisses the overlay and starts
         * a fresh activation.
         */
        private var lifecycleRevision = CtrlState.lifecycleRevision

        fun installControls() {
            // Only TOGGLE_ALT gets a close button. In other modes closeControl stays null and its
            // safe calls do nothing.
            if (mode != DetailActivationMode.TOGGLE_ALT) return
            val s = Global.getSettings()
            val metrics = ResponsiveMetrics.forScreen(s.screenWidth, s.screenHeight)
            closeControl = DetailCloseControlFactory.add(panel, DetailOverlayLayout.close(width, metrics), metrics.controlWidth)
        }

        override fun advance(amount: Float) {
            if (lifecycleRevision != CtrlState.lifecycleRevision) {
                lifecycleRevision = CtrlState.lifecycleRevision
                dismiss()
                activation = DetailActivation(mode)
            }
            // Set by processInput so that the dismissal happens here, in advance, rather than
            // during input handling.
            if (pendingDismiss) {
                pendingDismiss = false
                dismiss()
            }
            // The close button is used as a momentary press: its checked state is cleared before
            // dismissing.
            if (closeControl?.button?.isChecked == true) {
                closeControl?.button?.isChecked = false
                dismiss()
            }
            val result = activation.poll(CtrlState.altHeld, CtrlState.altPressRevision)
            if (result.dismiss) dismiss()
            // Smallest wing component under the cursor wins when several overlap.
            val hit = if (result.acquireTarget && CtrlState.mouseX.isFinite() && CtrlState.mouseY.isFinite()) {
                // Example: a 100x40 entry (area 4000) inside a 300x200 panel (area 60000) is
                // chosen over the panel.
                targets.asSequence().filter { contains(it.first, CtrlState.mouseX, CtrlState.mouseY) }.minByOrNull { getWidth(it.first) * getHeight(it.first) }
            } else null
            // The mounted header counts only when a wing is installed, because rebuild then falls
            // back to installedSpec.
            val headerHit = result.acquireTarget && installedSpec != null &&
                NativePicker.containsMountedHeader(frame, CtrlState.mouseX, CtrlState.mouseY)
            // targetCount adds one for the installed spec on top of the collected component pairs.
            if (result.acquireTarget && RefitSettings.dumpUiDiagnostics) {
                RFDebugLog.event(
                    "picker_details",
                    "wing_target",
                    linkedMapOf(
                        "revision" to CtrlState.altPressRevision,
                        "mouse" to mapOf("x" to CtrlState.mouseX, "y" to CtrlState.mouseY),
                        "installedWing" to runCatching { installedSpec?.id }.getOrNull(),
                        "targetCount" to targets.size + (if (installedSpec != null) 1 else 0),
                        "headerHeight" to frame.headerHeight,
                        "headerHit" to headerHit,
                        "hits" to targets.filter { contains(it.first, CtrlState.mouseX, CtrlState.mouseY) }.map {
                            mapOf(
                                "wing" to runCatching { it.second.id }.getOrNull(),
                                "bounds" to "(${getLeft(it.first)},${getBottom(it.first)}) ${getWidth(it.first)}x${getHeight(it.first)}",
                                "class" to it.first.javaClass.name,
                            )
                        },
                    ),
                )
            }
            if ((hit != null || headerHit) && result.acquireTarget) {
                DetailTargetOwnership.claimPicker(CtrlState.altPressRevision)
            }
            // hit and headerHit can only be set on frames where acquireTarget is true, so rebuild
            // runs only then. headerHit guarantees installedSpec is non-null for the fallback, and
            // a failed rebuild dismisses.
            if ((hit != null || headerHit) && runCatching { rebuild(hit?.second ?: installedSpec!!) }.isSuccess) activation.shown()
            else if (hit != null || headerHit) dismiss()
            // A null currentId, which comes from a blank wing id, keeps the overlay transparent
            // even while activation is active.
            val active = activation.active && currentId != null
            panel.setOpacity(if (active) 1f else 0f)
            closeControl?.surface?.setOpacity(if (active) 1f else 0f)
            setSidebarHidden(active)
            DetailInputOwnership.setVisible(this, active)
        }

        /**
         * When DetailInputOwnership takes the Escape key, dismissal is deferred to the next
         * advance through pendingDismiss.
         */
        override fun processInput(events: MutableList<InputEventAPI>) { if (DetailInputOwnership.consumeEscape(events, activation.active)) { pendingDismiss = true; return }
            if (mode != DetailActivationMode.TOGGLE_ALT || !activation.active) return
            // In toggle mode, any unconsumed mouse-down outside the panel closes the overlay on
            // the next frame.
            if (events.any { !it.isConsumed && it.isMouseDownEvent && !contains(panel, it.x.toFloat(), it.y.toFloat()) }) pendingDismiss = true }
        private fun dismiss() { activation.dismiss(); currentId = null; panel.setOpacity(0f); setSidebarHidden(false); DetailInputOwnership.setVisible(this, false) }
        /**
         * Repeated calls with the same state return early, so opacities are captured once per hide
         * and restored once per show.
         */
        private fun setSidebarHidden(hidden: Boolean) {
            if (hidden == sidebarHidden) return
            sidebarHidden = hidden
            val surface = sidebarSurface ?: return
            if (hidden) {
                // Breadth-first walk over the surface and every nested panel. putIfAbsent keeps
                // the first recorded opacity if a component is reached twice.
                val queue = ArrayDeque<UIComponentAPI>()
                queue.add(surface)
                while (queue.isNotEmpty()) {
                    val component = queue.removeFirst()
                    sidebarOpacity.putIfAbsent(component, component.opacity)
                    component.opacity = 0f
                    getChildrenCopy(component as? UIPanelAPI ?: continue)?.forEach { queue.add(it) }
                }
            } else { sidebarOpacity.forEach { component, opacity -> runCatching { component.opacity = opacity!! } }; sidebarOpacity.clear() }
        }

        /**
         * Draws a nearly opaque dark rectangle behind the content only while something is shown.
         * Pushing and popping all attributes leaves the GL state unchanged for later rendering.
         */
        override fun renderBelow(alphaMult: Float) { if (!activation.active || currentId == null) return
            GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS)
            try { GL11.glDisable(GL11.GL_TEXTURE_2D); GL11.glEnable(GL11.GL_BLEND); GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
                GL11.glColor4f(0.015f, 0.025f, 0.035f, alphaMult * 0.97f); GL11.glRectf(getLeft(panel), getBottom(panel), getRight(panel), getTop(panel))
            } finally { GL11.glPopAttrib() }
        }

        /**
         * Builds a new scrollable page sized to the panel minus equal padding on all four sides
         * and swaps it in for the previous page.
         */
        private fun rebuild(spec: FighterWingSpecAPI) {
            val s = Global.getSettings()
            val pad = ResponsiveMetrics.forScreen(s.screenWidth, s.screenHeight).padding
            val box = ContentBox.measure(width, height, LayoutInsets(pad, pad, pad, pad))
            val next = s.createCustom(box.content.width, box.content.height, null)
            val layout = NativeControls.scrollContent(next, box.content.width, box.content.height)
            // Live carrier stats only apply to the wing that is actually installed.
            val snapshot = WingDetailExtractor.extract(spec, carrier?.takeIf { runCatching { installedSpec?.id == spec.id }.getOrDefault(false) })
            WingDetailView.render(layout.element, snapshot, layout.contentWidth)
            NativeControls.attach(next, layout)
            // The old page is removed before the new one is added; a failed removal is ignored.
            contentPage?.let { runCatching { panel.removeComponent(it) } }
            // The close control is raised above the new page so the content does not cover it.
            panel.addComponent(next).inTL(box.content.x, box.content.y); closeControl?.surface?.let { panel.bringComponentToTop(it) }; contentPage = next
            currentId = snapshot.wingId.takeIf { it.isNotBlank() }
        }
    }
}
