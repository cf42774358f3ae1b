/*
 * Binds a fixed view to a showSource call together with the panels, state and highlight map
 * captured at construction, so it can be passed wherever a no-argument action is expected.
 */
package calvavo

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import lunalib.lunaUI.elements.LunaElement
import calvavo.ui.LunaTreeStyle

/** Shows the selected source view. */
internal class HullModSourceTabAction(
    private val view: HullModSourceView,
    private val activeSourcePanel: Ref.ObjectRef<CustomPanelAPI?>,
    private val sourceHost: CustomPanelAPI,
    private val state: HullModState,
    private val modPanel: CustomPanelAPI,
    private val designPanel: CustomPanelAPI,
    private val highlights: LinkedHashMap<LunaElement, () -> LunaTreeStyle.Highlight>,
) : () -> Unit {

    override fun invoke() = showSource(activeSourcePanel, sourceHost, state, modPanel, designPanel, highlights, view)
}
