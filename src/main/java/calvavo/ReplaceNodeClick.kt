/*
 * Routes mouse presses on a tree node to deferred actions. A right press selects the node's
 * children with multi off. A left press within the arrow area toggles expansion and rebuilds the
 * tree. Any other left press selects the children with multi on. Each action is submitted to the
 * shared queue instead of running inside the handler.
 */
package calvavo

import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import kotlin.jvm.internal.Ref

import lunalib.lunaUI.elements.LunaElement

import calvavo.ui.DeferredUiActions
import calvavo.ui.LunaTreeStyle
import calvavo.ui.left

internal class ReplaceNodeClick(
    private val designActions: DeferredUiActions,
    private val parent: LunaElement,
    private val arrowWidth: Float,
    private val childChoices: Set<Int>,
    private val designEntries: List<Pair<String, String>>,
    private val state: HullModState,
    private val nodeId: String,
    private val rebuildDesignTree: Ref.ObjectRef<() -> Unit>,
    private val table: UIPanelAPI,
    private val sidebarBuilder: HullModSidebarBuilder,
    private val filter: (Boolean) -> Unit,
    private val highlights: LinkedHashMap<LunaElement, () -> LunaTreeStyle.Highlight>,
    private val tags: UIPanelAPI
) : (InputEventAPI) -> Unit {
    override fun invoke(event: InputEventAPI) {
        if (event.isConsumed) return

        if (event.isRMBDownEvent) {
            designActions.submit(ReplaceChildrenSelection(childChoices, designEntries, state, table, sidebarBuilder, filter, highlights, tags))
        } else if (event.isLMBDownEvent && event.x <= parent.innerElement.left + arrowWidth) {
            // A left click on the arrow area expands or collapses the node
            designActions.submit(ReplaceToggleNodeRebuild(nodeId, rebuildDesignTree))
        } else if (event.isLMBDownEvent) {
            designActions.submit(ReplaceChildrenSelectionMulti(childChoices, designEntries, state, table, sidebarBuilder, filter, highlights, tags))
        }

        // The sound plays and the event is consumed for every unconsumed event, even one that
        // matches no branch.
        parent.playClickSound()
        event.consume()
    }
}
