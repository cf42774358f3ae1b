// Stand-in for the game's core UI class com.fs.starfarer.coreui.CoreUI: only the members the mod finds by reflection.
package com.fs.starfarer.coreui;

import com.fs.starfarer.api.loading.HullModSpecAPI;

import java.util.List;

/** The core UI behind the refit screen; its plugin knows which hull mods the player can install. */
public class CoreUI {
    private final Plugin plugin;

    public CoreUI(List<HullModSpecAPI> availableHullMods) { plugin = new Plugin(availableHullMods); }

    public Plugin getPlugin() { return plugin; }

    public static class Plugin {
        private final List<HullModSpecAPI> availableHullMods;

        Plugin(List<HullModSpecAPI> availableHullMods) { this.availableHullMods = availableHullMods; }

        public List<HullModSpecAPI> getAvailableHullMods() { return availableHullMods; }
    }
}
