/*
 * Decides whether the refit screen is still up from what the campaign UI reports: the REFIT core
 * tab is current, or no core tab is reported while an interaction dialog holds saved options,
 * which is how the core UI looks while it is opened over a dialog.
 */
package calvavo

import com.fs.starfarer.api.campaign.CoreUITabId

internal object CampaignRefitLifecycle {
    fun isActive(currentCoreTab: CoreUITabId?, hasSavedOptions: Boolean): Boolean =
        currentCoreTab == CoreUITabId.REFIT || (currentCoreTab == null && hasSavedOptions)
}
