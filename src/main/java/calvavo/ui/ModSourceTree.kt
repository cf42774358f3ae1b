/*
 * Builds a panel of clickable rows that filter the picker by source: an "All" row, one row per mod
 * source, and, while a mod's node is open, one indented row per design type. Every row writes to
 * the shared PickerState, but only through a queued click action. advance() runs that action on
 * the next frame, recomputes each row's highlight and asks the native picker to reapply its
 * filters. The open or collapsed state lives in SourceTreeState, keyed by a child node id, and the
 * row prefixes are only computed while the tree is built.
 */
package calvavo.ui

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import java.awt.Color

import lunalib.lunaExtensions.addLunaElement
import lunalib.lunaUI.elements.LunaElement

import calvavo.I18n
import calvavo.NativePicker
import calvavo.PickerState
import calvavo.SourceChoices
import calvavo.SourceTreeState
import calvavo.primaryModName

/** Tree of mod sources and their design types used as the picker's source filter. */
internal class ModSourceTree(
    parent: UIPanelAPI,
    width: Float,
    height: Float,
    rowHeight: Float,
    gap: Float,
    private val picker: UIPanelAPI,
    private val state: PickerState,
    sources: List<NativePicker.ModSource>,
    private val nodeId: String
) : BaseCustomUIPanelPlugin(), PickerPart {
    val panel = Global.getSettings().createCustom(width, height, this)
    /**
     * Holds at most one click action until the next advance(); null means nothing is waiting.
     */
    private var pending: (() -> Unit)? = null
    private var content: TooltipMakerAPI? = null
    /**
     * Each row is paired with its highlight function, so advance() can restyle every row after one
     * click changes the selection.
     */
    private val elements = mutableListOf<Pair<LunaElement, () -> LunaTreeStyle.Highlight>>()

    init {
        parent.addComponent(panel)
        val content = panel.createUIElement(width, height, false)
        this.content = content
        // Keeps the row width at least 1 even when the panel width is zero or negative.
        val buttonWidth = width.coerceAtLeast(1f)
        // The "All" row clears the source filter.
        row(content, buttonWidth, rowHeight, gap, I18n.text("source.all"), {
            state.selectedSourceModId == null
        }) {
            state.selectedSourceModId = null
        }

        sources.forEach { source ->
            val designs = SourceChoices.designTypes(state, source.id)
            val designNode = SourceChoices.childNodeId(nodeId, source.id)
            val open = !SourceTreeState.isCollapsed(designNode)
            // Mods without design types get no marker; an open mod reads "[-] Name" and a
            // collapsed one "[+] Name".
            val prefix = if (designs.isEmpty()) "" else if (open) "[-] " else "[+] "
            // Left click expands or collapses a mod with design types; right click selects the mod.
            row(content, buttonWidth, rowHeight, gap, prefix + primaryModName(source.name), {
                // The mod row is fully selected only when no design type is chosen.
                state.selectedSourceModId == source.id && state.selectedDesignType == null
            }, {
                // Partial highlight marks a mod whose design type is selected, so the parent shows
                // where the selection lies.
                state.selectedSourceModId == source.id && state.selectedDesignType != null
            }, source.name, { state.selectedSourceModId = source.id }) {
                // With nothing to expand, a left click selects the mod instead of toggling the
                // node.
                if (designs.isEmpty()) state.selectedSourceModId = source.id else SourceTreeState.toggle(designNode)
            }
            if (designs.isNotEmpty() && open) designs.forEach { design ->
                // Empty design values are displayed as Other.
                val label = design.ifEmpty { I18n.text("source.other") }
                row(content, buttonWidth, rowHeight, gap, " ".repeat(LayoutDefinitions.sourceTreeChildIndent) + label, {
                    state.selectedSourceModId == source.id && state.selectedDesignType == design
                }, tooltip = label, secondary = { SourceChoices.select(state, SourceChoices.Choice(source.id, design, design)) }) {
                    SourceChoices.select(state, SourceChoices.Choice(source.id, design, design))
                }
            }
        }
        panel.addUIElement(content).inTL(0f, 0f)
    }

    override fun advance(amount: Float) {
        // Clearing pending before running it lets the action queue nothing stale, and highlights
        // are refreshed only after the state has changed.
        pending?.let { pending = null; it(); elements.forEach { (element, highlight) -> LunaTreeStyle.refresh(element, highlight) }; NativePicker.requestFiltersChanged(picker) }
    }

    private fun row(
        content: TooltipMakerAPI,
        buttonWidth: Float,
        rowHeight: Float,
        gap: Float,
        text: String,
        selected: () -> Boolean,
        partial: () -> Boolean = { false },
        tooltip: String = text,
        secondary: (() -> Unit)? = null,
        action: () -> Unit
    ) {
        val element = LunaTreeStyle.alignRow(content.addLunaElement(buttonWidth, rowHeight))
        Typography.apply(element.innerElement, "tree")
        LunaTreeStyle.fittedText(
            element,
            text,
            NativeControls.controlTextWidth(buttonWidth),
            Color(166, 222, 239),
            Color.WHITE
        )
        NativeControls.tooltip(element, tooltip, LayoutDefinitions.sourceTreeTooltipWidth, TooltipMakerAPI.TooltipLocation.ABOVE)
        // Reads selected() and partial() on every call, so it always reflects the current state.
        fun highlight() = LunaTreeStyle.highlight(selected(), partial())
        elements += element to ::highlight
        LunaTreeStyle.bind(element, ::highlight)
        // Clicks are queued and run in advance(); only one action is pending at a time.
        element.onClick { event -> if (pending == null) if (event.isLMBDownEvent) pending = action else if (event.isRMBDownEvent) secondary?.let { pending = it }; event.consume() }
        // Adds the gap after every row, including the last.
        content.addSpacer(gap)
    }
}
