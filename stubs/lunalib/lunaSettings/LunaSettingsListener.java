/* Stand-in for LunaLib (lunalib.lunaSettings.LunaSettingsListener): only the members the mod calls. */
package lunalib.lunaSettings;

public interface LunaSettingsListener {
    /** Called after a setting of the given mod was changed. */
    void settingsChanged(String modID);
}
