/*
 * Shows a stats page over the refit tab for whatever is under the mouse: the hovered weapon, the
 * hovered fighter wing, or the ship itself. attach finds the refit panel and ship display by
 * reflection and adds an overlay panel driven by Plugin. Each frame, Plugin.advance syncs the
 * activation mode, dismisses the page when a picker opens, the lifecycle revision changes, the
 * close control is checked or an Escape or outside click was seen, and then polls
 * DetailActivation. A requested target is resolved one frame later, and a new page replaces the
 * old one. The overlay stays attached and is shown or hidden only through opacity.
 */
package calvavo

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.ui.Alignment
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import com.fs.starfarer.api.util.Misc
import java.awt.Color
import java.util.Locale
import java.util.WeakHashMap
import kotlin.math.abs
import org.lwjgl.opengl.GL11
import calvavo.ui.ContentBox
import calvavo.ui.DetailCloseControl
import calvavo.ui.DetailCloseControlFactory
import calvavo.ui.DetailOverlayLayout
import calvavo.ui.GameAccess
import calvavo.ui.LayoutDefinitions
import calvavo.ui.LayoutInsets
import calvavo.ui.NativeControls
import calvavo.ui.NativePanelTree
import calvavo.ui.ResponsiveMetrics
import calvavo.ui.TableLayout
import calvavo.ui.contains
import calvavo.ui.bottom
import calvavo.ui.height
import calvavo.ui.left
import calvavo.ui.right
import calvavo.ui.top
import calvavo.ui.width

internal object HullDetailInspector {

    fun attach(tab: UIPanelAPI) {
        // The map holds tab keys weakly, so each live tab gets at most one overlay. A tab is
        // marked only after both lookups below succeed, so a failed attach is retried on a later
        // call.
        if (installed.containsKey(tab)) return
        // Any reflection failure, a missing getter or more than one match ends attach without
        // installing anything.
        val refitPanel =
            runCatching {
                    GameAccess.getMethodsMatching(tab, "getRefitPanel", 0)
                        .singleOrNull()
                        ?.invoke(tab) as? UIPanelAPI
                }
                .getOrNull() ?: return
        val display =
            runCatching {
                    GameAccess.getMethodsMatching(refitPanel, "getShipDisplay", 0)
                        .singleOrNull()
                        ?.invoke(refitPanel) as? UIComponentAPI
                }
                .getOrNull() ?: return
        installed[tab] = true

        val settings = Global.getSettings()
        val metrics =
            ResponsiveMetrics.forScreen(settings.screenWidth, settings.screenHeight)
        // Takes 52% of the tab width, clamped between 480 and the tab width minus padding on both
        // sides, and never below 480. Example: a 1600 tab with padding 10 gives 832. An 800 tab
        // gives 416, which is raised to 480.
        val width = (tab.width * 0.52f).coerceIn(480f, (tab.width - metrics.padding * 2f).coerceAtLeast(480f))
        // Fills the tab height minus top and bottom padding, with at least 240.
        val height = (tab.height - metrics.padding * 2f).coerceAtLeast(240f)
        // The fleet list is optional; if the lookup fails, it is simply left out of the layers
        // below.
        val fleet =
            runCatching {
                    GameAccess.getMethodsMatching(tab, "getFleetList", 0)
                        .singleOrNull()
                        ?.invoke(tab) as? UIComponentAPI
                }
                .getOrNull()
        // These are the tab's direct children that hold the refit panel or fleet list,
        // deduplicated by identity because both may sit in the same child. advance keeps the
        // overlay above them while it is visible.
        val layers =
            sequenceOf(refitPanel, fleet)
                .filterNotNull()
                .mapNotNull { NativePanelTree.directChildContaining(tab, it) }
                .distinctBy { System.identityHashCode(it) }
                .toList()
        val plugin = Plugin(refitPanel, display, width, height, layers)
        val panel = settings.createCustom(width, height, plugin)
        // Set this before installControls or any frame runs, because dismiss and syncMode both use
        // panel.
        plugin.panel = panel
        plugin.installControls()
        tab.addComponent(panel).inTL(metrics.padding, metrics.padding)
        tab.bringComponentToTop(panel)
        // Plugin reads altHeld, altPressRevision, mouse position and lifecycleRevision from
        // CtrlState every frame.
        CtrlState.install(tab)
    }

    private val installed = WeakHashMap<UIPanelAPI, Boolean>()

    private class Plugin(
        private val refitPanel: UIPanelAPI,
        private val target: UIComponentAPI,
        private val width: Float,
        private val height: Float,
        private val workspaceLayers: List<UIComponentAPI>
    ) : BaseCustomUIPanelPlugin() {
        lateinit var panel: CustomPanelAPI

        // Mode starts equal to the current setting; the first syncMode still creates the close
        // control when that setting is TOGGLE_ALT, and a later change to TOGGLE_ALT creates it too.
        private var mode = RefitSettings.weaponDetailMode
        private var activation = DetailActivation(mode)

        // This is created lazily, and only for TOGGLE_ALT. Once created it is kept across later
        // mode changes and only hidden.
        private var close: DetailCloseControl? = null
        // Holds the page shown now; each rebuild swaps in a new one.
        private var page: CustomPanelAPI? = null
        // Non-null only after a rebuild that yielded an id. The overlay and backdrop show only
        // while this is set and activation is active.
        private var currentId: String? = null
        // Set by processInput and acted on in the next advance, so dismissal happens in the frame
        // logic and not during input handling.
        private var pendingDismiss = false
        // Keeps the last seen CtrlState revision; a mismatch means the surrounding UI lifecycle
        // changed.
        private var lifecycleRevision = CtrlState.lifecycleRevision
        // The Alt press revision that asked for a target, kept until the next poll resolves it.
        private var pendingAcquireRevision: Long? = null
        // Ensures an open picker triggers dismiss only once, and the activation is reset only once
        // when it closes.
        private var pickerSuppressed = false

        fun installControls() {
            syncMode()
        }

        override fun advance(amount: Float) {
            syncMode()
            if (mode == DetailActivationMode.DISABLED) return
            // While a native picker is open, nothing else runs, so no page can appear over the
            // picker.
            if (PickerIntegration.hasOpenPicker()) {
                if (!pickerSuppressed) {
                    pickerSuppressed = true
                    dismiss()
                }
                return
            }
            if (pickerSuppressed) {
                pickerSuppressed = false
                // A fresh activation discards any Alt state from the picker period, so the page
                // does not reopen by itself.
                activation = DetailActivation(mode)
            }
            if (lifecycleRevision != CtrlState.lifecycleRevision) {
                lifecycleRevision = CtrlState.lifecycleRevision
                dismiss()
                activation = DetailActivation(mode)
            }
            // The close control works as a check button. It is unchecked here so one click
            // dismisses exactly once.
            if (pendingDismiss || close?.button?.isChecked == true) {
                pendingDismiss = false
                close?.button?.isChecked = false
                dismiss()
            }
            // Each poll can ask to dismiss, to acquire a target, or both.
            val update = activation.poll(CtrlState.altHeld, CtrlState.altPressRevision)
            if (update.dismiss) {
                pendingAcquireRevision = null
                dismiss()
            }
            // The target is resolved on the poll after the one that requested it.
            if (update.acquireTarget) {
                pendingAcquireRevision = CtrlState.altPressRevision
            } else {
                // This branch runs only on a later poll that did not request again, so the hovered
                // target is read after the request settles.
                pendingAcquireRevision?.let { pendingRevision ->
                    pendingAcquireRevision = null
                    // If hull ownership rules reject this Alt press revision, the page is
                    // dismissed and nothing is built.
                    if (!DetailTargetOwnership.hullMayResolve(mode, CtrlState.altHeld, pendingRevision)) {
                        dismiss()
                    } else {
                        val ship = NativePicker.refitShip(refitPanel)
                        val hoveredWeapon =
                            ship?.let {
                                NativePicker.hoveredRefitWeapon(target, it, CtrlState.mouseX, CtrlState.mouseY)
                            }
                        val hoveredWing =
                            ship?.let {
                                NativePicker.hoveredRefitWing(refitPanel, it, CtrlState.mouseX, CtrlState.mouseY)
                            }

                        // Priority is weapon, then wing, then the hull. The hull is chosen only if
                        // the mouse is inside the ship display. Any exception during a build
                        // counts as failure and dismisses the page.
                        val rebuilt =
                            if (hoveredWeapon != null) {
                                runCatching { rebuildWeapon(hoveredWeapon) }.isSuccess
                            } else if (hoveredWing != null) {
                                runCatching { rebuildWing(hoveredWing, ship) }.isSuccess
                            } else if (ship != null && contains(target, CtrlState.mouseX, CtrlState.mouseY)) {
                                runCatching { rebuild(ship) }.isSuccess
                            } else {
                                false
                            }
                        if (rebuilt) activation.shown() else dismiss()
                    }
                }
            }
            // Opacity is 1 only when active with content built. The same value drives the close
            // control and input ownership, so all three stay in step.
            val opacity = if (activation.active && currentId != null) 1f else 0f
            panel.setOpacity(opacity)
            close?.surface?.setOpacity(opacity)
            DetailInputOwnership.setVisible(this, opacity > 0f)
            // Re-raised every visible frame, because the native layers may be brought to the top
            // again.
            if (opacity > 0f) NativePanelTree.keepAbove(panel, workspaceLayers)
        }

        override fun processInput(events: List<InputEventAPI>) {
            // An Escape consumed while the page is active dismisses it in every enabled mode.
            if (
                DetailInputOwnership.consumeEscape(
                    events,
                    activation.active
                )
            ) {
                // Dismissal is deferred to advance; see pendingDismiss.
                pendingDismiss = true
            } else if (mode == DetailActivationMode.TOGGLE_ALT && activation.active) {
                // A mouse press outside the page dismisses it; presses inside do not.
                if (events.any { !it.isConsumed && it.isMouseDownEvent && !contains(panel, it.x, it.y) }) {
                    pendingDismiss = true
                }
            }
        }

        // The page component is left in place and only hidden. Clearing currentId keeps both
        // advance and renderBelow from showing it again until a rebuild.
        private fun dismiss() {
            activation.dismiss()
            pendingAcquireRevision = null
            currentId = null
            panel.setOpacity(0f)
            DetailInputOwnership.setVisible(this, false)
        }

        // Runs at install and every frame. A mode change dismisses the page and starts a fresh
        // activation state machine.
        private fun syncMode() {
            val current = RefitSettings.weaponDetailMode
            if (current == mode && (current != DetailActivationMode.TOGGLE_ALT || close != null)) return
            dismiss()
            mode = current
            activation = DetailActivation(current)
            if (current == DetailActivationMode.TOGGLE_ALT && close == null) {
                val settings = Global.getSettings()
                val metrics =
                    ResponsiveMetrics.forScreen(settings.screenWidth, settings.screenHeight)
                close =
                    DetailCloseControlFactory.add(
                        panel,
                        DetailOverlayLayout.close(width, metrics),
                        metrics.controlWidth
                    )
            }
            // The close control starts hidden; advance reveals it together with the panel.
            close?.surface?.setOpacity(0f)
        }

        // Draws a nearly opaque dark backdrop behind the page, only while content is shown.
        override fun renderBelow(alphaMult: Float) {
            val active = activation.active && currentId != null
            if (active) {
                // Pushing and popping all attribute bits restores the caller's GL state even if
                // drawing throws.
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
        }

        // All padding sides are equal, so the content box is inset evenly on every side.
        private fun rebuild(ship: ShipAPI) {
            val settings = Global.getSettings()
            val metrics =
                ResponsiveMetrics.forScreen(settings.screenWidth, settings.screenHeight)
            val bounds =
                ContentBox.measure(
                    width,
                    height,
                    LayoutInsets(metrics.padding, metrics.padding, metrics.padding, metrics.padding)
                )
            val next = settings.createCustom(bounds.content.width, bounds.content.height, null)
            val scroll = NativeControls.scrollContent(next, bounds.content.width, bounds.content.height)
            val tip = scroll.element
            // Extraction and rendering happen before the old page is removed, so a failure here
            // leaves the previous page untouched.
            val snapshot = HullDetailExtractor.extract(ship)
            NativeControls.heading(tip, snapshot.title)
            if (snapshot.metadata.isNotEmpty()) {
                tip.addPara(snapshot.metadata.joinToString(" · "), 2f)
            }
            snapshot.sections.forEach { section ->
                tip.addSectionHeading(I18n.text(section.titleKey), Alignment.MID, LayoutDefinitions.contentGap)
                addTable(tip, section.rows, scroll.contentWidth)
            }
            NativeControls.attach(next, scroll)
            // A failure to remove the old page is ignored, so the swap still goes ahead.
            page?.let { existing -> runCatching { panel.removeComponent(existing) } }
            panel.addComponent(next).inTL(bounds.content.x, bounds.content.y)
            close?.surface?.let { panel.bringComponentToTop(it) }
            page = next
            // If the snapshot id is blank, the title stands in as the id so the page still counts
            // as shown.
            currentId = snapshot.id.ifBlank { snapshot.title }
        }

        private fun rebuildWeapon(weapon: WeaponAPI) {
            val settings = Global.getSettings()
            val metrics =
                ResponsiveMetrics.forScreen(settings.screenWidth, settings.screenHeight)
            val bounds =
                ContentBox.measure(
                    width,
                    height,
                    LayoutInsets(metrics.padding, metrics.padding, metrics.padding, metrics.padding)
                )
            val next = settings.createCustom(bounds.content.width, bounds.content.height, null)
            val scroll = NativeControls.scrollContent(next, bounds.content.width, bounds.content.height)
            val spec = weapon.spec
            // The instance is passed along with its spec, so the extractor can report the actual
            // fitted weapon as well as its type.
            val snapshot = WeaponDetailExtractor.extract(spec, weapon)
            WeaponDetailView.render(scroll.element, snapshot, scroll.contentWidth)
            NativeControls.attach(next, scroll)
            page?.let { existing -> runCatching { panel.removeComponent(existing) } }
            panel.addComponent(next).inTL(bounds.content.x, bounds.content.y)
            close?.surface?.let { panel.bringComponentToTop(it) }
            page = next
            currentId = snapshot.weaponId
        }

        private fun rebuildWing(spec: FighterWingSpecAPI, carrier: ShipAPI?) {
            val settings = Global.getSettings()
            val metrics =
                ResponsiveMetrics.forScreen(settings.screenWidth, settings.screenHeight)
            val bounds =
                ContentBox.measure(
                    width,
                    height,
                    LayoutInsets(metrics.padding, metrics.padding, metrics.padding, metrics.padding)
                )
            val next = settings.createCustom(bounds.content.width, bounds.content.height, null)
            val scroll = NativeControls.scrollContent(next, bounds.content.width, bounds.content.height)
            val snapshot = WingDetailExtractor.extract(spec, carrier)
            WingDetailView.render(scroll.element, snapshot, scroll.contentWidth)
            NativeControls.attach(next, scroll)
            page?.let { existing -> runCatching { panel.removeComponent(existing) } }
            panel.addComponent(next).inTL(bounds.content.x, bounds.content.y)
            close?.surface?.let { panel.bringComponentToTop(it) }
            page = next
            // A blank wing id leaves currentId null, so advance keeps the panel at opacity 0 even
            // after a successful build.
            currentId = snapshot.wingId.ifBlank { null }
        }

        private fun addTable(
            tip: TooltipMakerAPI,
            rows: List<HullDetailRow>,
            width: Float
        ) {
            // Splits the width 40/20/20/20 into the attribute, current, base and change columns.
            val columns = TableLayout.columns(width, listOf(0.40f, 0.20f, 0.20f, 0.20f))
            tip.beginTable(
                Misc.getBasePlayerColor(),
                Misc.getDarkPlayerColor(),
                Misc.getBrightPlayerColor(),
                LayoutDefinitions.sectionHeadingHeight,
                I18n.text("details.column.attribute"),
                columns[0],
                I18n.text("details.column.current"),
                columns[1],
                I18n.text("details.column.base"),
                columns[2],
                I18n.text("details.column.change"),
                columns[3]
            )
            // Current and change share a color that reflects whether the change helps; base is
            // always gray.
            rows.forEach { row ->
                tip.addRow(
                    Alignment.LMID,
                    Misc.getTextColor(),
                    I18n.text(row.labelKey),
                    Alignment.RMID,
                    color(row),
                    row.current,
                    Alignment.RMID,
                    Misc.getGrayColor(),
                    row.base,
                    Alignment.RMID,
                    color(row),
                    change(row)
                )
            }
            // The table is added with no title and a gap below it that matches the section
            // spacing.
            tip.addTable("", 0, LayoutDefinitions.contentGap)
        }

        // PERCENT rows show changeRatio times 100; others show changeValue. A null or non-finite
        // value shows as a dash. Values within 0.005 of their truncated integer print as integers,
        // and others print with two decimals. Positive values get a plus sign. Example: ratio
        // 0.125 gives "+12.50%" and value -3.0 gives "-3". Because toInt truncates, 2.9999 prints
        // as "3.00".
        private fun change(row: HullDetailRow): String =
            (if (row.display == ChangeDisplay.PERCENT) row.changeRatio?.times(100f) else row.changeValue)
                ?.takeIf { it.isFinite() }
                ?.let {
                    val number =
                        if (abs(it - it.toInt()) < 0.005f) it.toInt().toString()
                        else String.format(Locale.ROOT, "%.2f", it)
                    "${if (it > 0f) "+" else ""}$number${if (row.display == ChangeDisplay.PERCENT) "%" else ""}"
                } ?: "—"

        // Color follows changeRatio even for rows that display changeValue. A null ratio, one
        // under 0.0005 in magnitude, or a NEUTRAL row uses the plain highlight. Otherwise the
        // color is positive when the sign matches the benefit direction. Example: ratio -0.1 with
        // a non-HIGHER benefit is positive, since false equals false.
        private fun color(row: HullDetailRow): Color {
            val value = row.changeRatio ?: return Misc.getHighlightColor()
            if (abs(value) < 0.0005f || row.benefit == BenefitDirection.NEUTRAL) return Misc.getHighlightColor()
            return if ((value > 0f) == (row.benefit == BenefitDirection.HIGHER)) {
                Misc.getPositiveHighlightColor()
            } else {
                Misc.getNegativeHighlightColor()
            }
        }

    }
}
