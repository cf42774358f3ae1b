/*
 * Follows whether the refit core tab is open and, on each frame while it stays active, drives
 * RefitLoop.tick, including while the game is paused. Leaving the tab, or losing the active
 * lifecycle, resets the Ctrl and ALT modifiers so a missed key release cannot carry over.
 */
package calvavo

import com.fs.starfarer.api.EveryFrameScript
import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.CoreUITabId
import com.fs.starfarer.api.campaign.listeners.CoreUITabListener

internal class CampaignRefitObserver : EveryFrameScript, CoreUITabListener {
    private var insideRefitScreen = false

    override fun reportAboutToOpenCoreTab(id: CoreUITabId?, param: Any?) {
        insideRefitScreen = id == CoreUITabId.REFIT

        if (!insideRefitScreen) {
            CtrlState.resetModifiers()
        }
    }

    override fun isDone(): Boolean = false

    override fun runWhilePaused(): Boolean = true

    override fun advance(amount: Float) {
        if (!insideRefitScreen) {
            return
        }

        // Any failure while reading the campaign UI skips this frame without changing state.
        val campaignUi = runCatching { Global.getSector()?.campaignUI }.getOrNull() ?: return
        val hasSavedOptions = runCatching {
            campaignUi.currentInteractionDialog?.optionPanel?.getSavedOptionList()?.isNotEmpty() == true
        }.getOrDefault(false)
        // Once the lifecycle reports inactive, the flag drops, so later frames return early until
        // a refit tab opens again.
        if (!CampaignRefitLifecycle.isActive(
            currentCoreTab = campaignUi.currentCoreTab,
            hasSavedOptions = hasSavedOptions
        )) {
            insideRefitScreen = false
            CtrlState.resetModifiers()
            return
        }

        RefitLoop.tick(true)
    }
}
