// The host example's sector (SectorAPI): persistent data, transient scripts, listeners and a campaign UI whose screen panel is the root panel.
package host;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.CoreUITabId;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.listeners.CoreUITabListener;
import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;
import com.fs.starfarer.api.ui.BasePanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostSector implements SectorAPI {
    private final List<EveryFrameScript> transientScripts = new ArrayList<>();
    private final Map<String, Object> persistentData = new HashMap<>();
    private final Listeners listeners = new Listeners();
    private final CampaignUI campaignUI;

    public HostSector(BasePanel screenPanel) { campaignUI = new CampaignUI(screenPanel); }

    public void addTransientScript(EveryFrameScript script) { transientScripts.add(script); }
    public ListenerManagerAPI getListenerManager() { return listeners; }
    public CampaignUI getCampaignUI() { return campaignUI; }
    public Map<String, Object> getPersistentData() { return persistentData; }

    /** One frame: every transient script advances, and those that are done are dropped. */
    public void advance(float amount) {
        for (EveryFrameScript script : new ArrayList<>(transientScripts)) script.advance(amount);
        transientScripts.removeIf(EveryFrameScript::isDone);
    }

    /** Tells the core-tab listeners that the tab is about to open, then makes it current. */
    public void openCoreTab(CoreUITabId id) {
        for (Object listener : new ArrayList<>(listeners.all)) {
            if (listener instanceof CoreUITabListener) ((CoreUITabListener) listener).reportAboutToOpenCoreTab(id, null);
        }
        campaignUI.currentCoreTab = id;
    }

    public void closeCoreTab() { campaignUI.currentCoreTab = null; }

    static class Listeners implements ListenerManagerAPI {
        private final List<Object> all = new ArrayList<>();

        /**
         * The isTransient flag is ignored, so every listener is kept alike, whereas the game
         * leaves transient listeners out of the save.
         */
        public void addListener(Object listener, boolean isTransient) { all.add(listener); }
    }

    public static class CampaignUI implements CampaignUIAPI {
        private final BasePanel screenPanel;
        private CoreUITabId currentCoreTab;

        CampaignUI(BasePanel screenPanel) { this.screenPanel = screenPanel; }

        public BasePanel getScreenPanel() { return screenPanel; }
        public CoreUITabId getCurrentCoreTab() { return currentCoreTab; }
        /**
         * Always null here, unlike the game, which returns the interaction dialog that is open, if
         * there is one.
         */
        public InteractionDialogAPI getCurrentInteractionDialog() { return null; }
    }
}
