/*
 * Handles clicks on a hull-mod source tab. A left press on a tab whose view differs from
 * state.sourceView builds a HullModSourceTabAction from the panels, the shared active-panel
 * reference and the highlight map, and hands it to DeferredUiActions instead of running it at
 * once.
 */
package calvavo

import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI

import kotlin.jvm.internal.Ref

import lunalib.lunaUI.elements.LunaElement

import calvavo.ui.DeferredUiActions
import calvavo.ui.LunaTreeStyle

internal class HullModSourceTabClickListener(
    private val state: HullModState,
    private val view: HullModSourceView,
    private val tabActions: DeferredUiActions,
    private val tab: LunaElement,
    private val activeSourcePanel: Ref.ObjectRef<CustomPanelAPI?>,
    private val sourceHost: CustomPanelAPI,
    private val modPanel: CustomPanelAPI,
    private val designPanel: CustomPanelAPI,
    private val highlights: LinkedHashMap<LunaElement, () -> LunaTreeStyle.Highlight>,
) : (InputEventAPI) -> Unit {
    override fun invoke(event: InputEventAPI) {
        if (event.isConsumed) return
        // A press on the tab that is already shown queues nothing and plays no sound.
        if (event.isLMBDownEvent && state.sourceView != view) {
            tabActions.submit(HullModSourceTabAction(
                view = view,
                activeSourcePanel = activeSourcePanel,
                sourceHost = sourceHost,
                state = state,
                modPanel = modPanel,
                designPanel = designPanel,
                highlights = highlights,
            ))
            tab.playClickSound()
        }
        // Every event reaching here that wasn't already consumed gets consumed, whether or not a
        // switch was queued.
        event.consume()
    }
}
