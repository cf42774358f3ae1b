/*
 * Tears down the current design-source scroll content and builds a new one: an all-sources row, a
 * row for each owner that has designs, and that owner's entries unless its node is collapsed. The
 * shared designContent ref and designElements list hold what the previous build made, so old rows
 * leave the highlights map before new rows are registered. Each row gets a highlight function and
 * a click handler, and owner clicks receive the rebuildDesignTree ref so they can rerun this
 * rebuild. The scroll offset is read before teardown and reapplied after the new content is
 * attached.
 */
package calvavo

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import com.fs.starfarer.api.util.Misc
import java.awt.Color
import kotlin.jvm.internal.Ref
import lunalib.lunaExtensions.addLunaElement
import lunalib.lunaUI.elements.LunaElement
import calvavo.ui.DeferredUiActions
import calvavo.ui.HullModSidebarBounds
import calvavo.ui.LayoutDefinitions
import calvavo.ui.LunaTreeStyle
import calvavo.ui.NativeControls
import calvavo.ui.SidebarLayout
import calvavo.ui.Typography
import calvavo.ui.getParent

/** Rebuilds the design-source tree, keeping its scroll position. */
internal class DesignSectionRebuilder(
    private val designContent: Ref.ObjectRef<NativeControls.ScrollContent?>,
    private val designElements: MutableList<LunaElement>,
    private val highlights: LinkedHashMap<LunaElement, () -> LunaTreeStyle.Highlight>,
    private val ownerOrder: List<String>,
    private val designPanel: CustomPanelAPI?,
    private val width: Float,
    private val sidebarBounds: HullModSidebarBounds,
    private val rowHeight: Float,
    private val buttonGap: Float,
    private val designsByOwner: Map<String, List<String>>,
    private val selected: Color?,
    private val state: HullModState,
    private val designActions: DeferredUiActions,
    private val designEntries: List<Pair<String, String>>,
    private val table: UIPanelAPI,
    private val sidebarBuilder: HullModSidebarBuilder,
    private val filter: (Boolean) -> Unit,
    private val designOwners: HullModSources.DesignOwners,
    private val rebuildDesignTree: Ref.ObjectRef<() -> Unit>,
    private val tags: UIPanelAPI,
) : () -> Unit {

    override fun invoke() {
        // Read before the old content is removed; with no previous content the new tree starts at
        // offset 0.
        val previousOffset = designContent.element?.scroller?.yOffset ?: 0f
        // Removes the scroller from its parent when it has one, otherwise the bare element, so the
        // old tree is not left attached next to the new one.
        designContent.element?.let { old -> val scrollerParent = old.scroller?.getParent(); if (scrollerParent != null) scrollerParent.removeComponent(old.scroller) else old.element.getParent()?.removeComponent(old.element) }
        // Old rows are removed from the shared highlights map before the list is cleared, or their
        // highlight functions would stay registered.
        designElements.forEach(highlights::remove)
        designElements.clear()
        // Owners absent from designsByOwner or with an empty list get no row.
        val visibleOwners = ownerOrder.filter { designsByOwner[it].orEmpty().isNotEmpty() }
        // One row for "all sources", plus each owner row and its expanded children
        var retainedRows = 1
        for (owner in visibleOwners) {
            // For example, two owners, one collapsed with 5 designs and one expanded with 3, give
            // 1 + 1 + (1 + 3) = 6 rows.
            retainedRows += 1 + if (SourceTreeState.isCollapsed("hullmods:design:$owner")) 0 else designsByOwner[owner].orEmpty().size
        }
        // The content height comes from the count above, which has to match the rows actually
        // added below, since addRow uses the same count to place spacers.
        val content = NativeControls.autoScrollContent(
            designPanel!!,
            width, sidebarBounds.sourceHeight,
            SidebarLayout.rowsHeight(retainedRows, rowHeight, buttonGap)
        )
        designContent.element = content
        // Counts the rows added so far, letting addRow skip the spacer after the last row.
        val inserted = Ref.IntRef()

        val all = content.addRow(rowHeight, selected, designElements, inserted, retainedRows, buttonGap, I18n.text("hullmods.allDesignSources"))
        bindHighlight(highlights, all, AllDesignsHighlight(state))
        all.onClick(AllDesignsClickHandler(designActions, all, designEntries, state, table, sidebarBuilder, filter, highlights, tags))
        for (owner in visibleOwners) {
            val children = designsByOwner[owner].orEmpty()
            val nodeId = "hullmods:design:$owner"; val collapsed = SourceTreeState.isCollapsed(nodeId)
            // Vanilla and shared owners get fixed labels; any other owner is named from
            // designOwners, falling back to the owner key itself.
            val name = when (owner) { "design:vanilla" -> I18n.text("hullmods.vanillaDesigns"); "design:shared" -> I18n.text("hullmods.sharedDesigns"); else -> I18n.text("hullmods.modOwnDesigns", "mod" to primaryModName(designOwners.ownerNames[owner] ?: owner)) }
            val prefix = if (collapsed) "[+] " else "[-] "
            val ownerLabel = prefix + name
            val ownerButton = content.addRow(rowHeight, selected, designElements, inserted, retainedRows, buttonGap, ownerLabel, name)
            bindHighlight(highlights, ownerButton, OwnerHighlight(children, state))
            // Positions of this owner's designs in designEntries; names not found there are
            // dropped.
            val childEntries = children.mapNotNull { child -> designEntries.indexOfFirst { it.first == child }.takeIf { it >= 0 } }.toSet()
            // Clicks within this width toggle the node instead of selecting it
            val markerWidth = maxOf(rowHeight, (ownerButton.paragraph?.computeTextWidth(prefix) ?: rowHeight) + LayoutDefinitions.nativeControlHorizontalInset)
            ownerButton.onClick(ReplaceNodeClick(designActions, ownerButton, markerWidth, childEntries, designEntries, state, nodeId, rebuildDesignTree, table, sidebarBuilder, filter, highlights, tags))
            if (!collapsed) children.forEach { entry ->
                content.addRow(rowHeight, selected, designElements, inserted, retainedRows, buttonGap, " ".repeat(LayoutDefinitions.sourceTreeChildIndent) + entry, entry).also { child ->
                    bindHighlight(highlights, child, EntryHighlight(state, entry)); child.onClick(DesignEntryClickListener(designEntries, designActions, child, entry, state, table, sidebarBuilder, filter, highlights, tags))
                }
            }
        }
        // Restoring the saved offset keeps the view from jumping when a node is expanded or
        // collapsed.
        NativeControls.attach(designPanel!!, content); content.scroller?.yOffset = previousOffset
    }

    /**
     * Adds one fitted, tooltipped tree row, appends it to out, and adds a gap after every row but
     * the last; with total 3, spacers follow only rows 1 and 2. The background color must not be
     * null.
     */
    private fun NativeControls.ScrollContent.addRow(height: Float, bg: Color?, out: MutableList<LunaElement>, inserted: Ref.IntRef, total: Int, gap: Float, label: String, tip: String = label): LunaElement = LunaTreeStyle.alignRow(element.addLunaElement(contentWidth, height)).also {
        Typography.apply(it.innerElement, "tree")
        LunaTreeStyle.fittedText(it, label, NativeControls.controlTextWidth(contentWidth), Misc.getTextColor(), bg!!)
        NativeControls.tooltip(it, tip, LayoutDefinitions.sourceTreeTooltipWidth, TooltipMakerAPI.TooltipLocation.ABOVE)
        out += it; if (++inserted.element < total) element.addSpacer(gap)
    }
}
