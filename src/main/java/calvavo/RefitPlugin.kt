/*
 * Sets up the mod at two points: application load prepares typography, logging, settings and
 * layouts and subscribes settings to LunaSettings changes, while each game load reloads settings
 * and layouts, readies the picker and favourites for the campaign and attaches an observer.
 */
package calvavo

import com.fs.starfarer.api.BaseModPlugin
import com.fs.starfarer.api.Global

import lunalib.lunaSettings.LunaSettings

import calvavo.ui.LayoutDefinitions
import calvavo.ui.LayoutSchemaRegistry
import calvavo.ui.Typography

class RefitPlugin : BaseModPlugin() {

    override fun onApplicationLoad() {
        Typography.load()
        RFDebugLog.initialize()
        RefitSettings.reload()
        LayoutDefinitions.load()
        LayoutSchemaRegistry.load()
        LunaSettings.addSettingsListener(RefitSettings)
    }

    override fun onGameLoad(newGame: Boolean) {
        RefitSettings.reload()
        LayoutDefinitions.load()
        LayoutSchemaRegistry.load()
        PickerIntegration.newCampaign()
        FavoriteWeapons.reconcile()

        val observer = CampaignRefitObserver()
        // Transient scripts are not saved, so a fresh observer is added on every game load.
        Global.getSector().addTransientScript(observer)
        Global.getSector().listenerManager.addListener(observer, true)
    }
}
