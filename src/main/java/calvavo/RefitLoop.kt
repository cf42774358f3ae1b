/*
 * One frame of the refit screen, driven by CampaignRefitObserver: finds the campaign UI's screen
 * panel and hands it to the weapon and wing picker takeover (PickerIntegration), the hull-mod
 * picker (HullModUI) and, once per refit tab, the detail page (HullDetailInspector). With active
 * false, each part lets go of what it took over.
 */
package calvavo

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.ui.GameAccess
import calvavo.ui.NativePanelTree

internal object RefitLoop {
    fun tick(active: Boolean) {
        // The screen panel is not part of the API, so it is read by reflection.
        val root = runCatching {
            GameAccess.invoke(Global.getSector().campaignUI, "getScreenPanel") as? UIPanelAPI
        }.getOrNull() ?: return
        val refitTree = PickerIntegration.update(root, active)
        HullModUI.modify(root, active)
        if (!active || !refitTree) return
        // The refit tab is the panel that offers both the refit panel and the fleet list.
        NativePanelTree.descendants(root, 12)
            .filter {
                GameAccess.getMethodsMatching(it, "getRefitPanel", 0).size == 1 &&
                    GameAccess.getMethodsMatching(it, "getFleetList", 0).size == 1
            }
            .forEach(HullDetailInspector::attach)
    }
}
