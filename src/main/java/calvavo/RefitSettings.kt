/*
 * Holds the mod's refit picker options as mutable fields, fills them from LunaSettings in
 * reload(), and reacts to LunaSettings change callbacks. reload() runs a one-time migration of a
 * legacy hull-mod key first, then reads each key. Any read that throws or returns null keeps the
 * field's current value. Ranges are normalized and increments clamped last. settingsChanged()
 * compares a snapshot of picker-visible fields taken before and after reload(), and only resets
 * Alt state and rebuilds open pickers when that snapshot differs.
 */
package calvavo

import com.fs.starfarer.api.Global
import lunalib.lunaSettings.LunaSettings
import lunalib.lunaSettings.LunaSettingsListener
import calvavo.ui.LayoutDefinitions

object RefitSettings : LunaSettingsListener {

    const val modID = "calvavo"
    private const val LUNA_COMMON_FILE = "LunaSettings/calvavo.json"
    private const val HULL_PANEL_KEY = "calvavo_hullModPanelMode"
    /**
     * Only the saved JSON file is checked for this key; it is never read through LunaSettings.
     */
    private const val LEGACY_HULL_STYLE_KEY = "calvavo_hullModCategoryUI"

    /**
     * These initial values are the defaults until the first reload(). Each later reload falls back
     * to whatever the field already holds.
     */
    var weaponTwoColumnDisplay = false
    var fighterTwoColumnDisplay = false
    var dumpUiDiagnostics = false

    // Compile-time development gate for the refit workspace.
    const val experimentalRefitWorkspace = false

    var pickerHeightMode = "Standard"
    var weaponPanelMode = PanelTakeoverMode.ENHANCED
    var fighterPanelMode = PanelTakeoverMode.ENHANCED
    var hullModPanelMode = PanelTakeoverMode.ENHANCED
    var weaponDetailMode = DetailActivationMode.HOLD_ALT
    var layoutPreset = ""
    /**
     * Ranges and increments read here are adjusted at the end of reload(), so their values after
     * loading may differ from what the user entered.
     */
    var weaponMinRange = 0
    var weaponMaxRange = 1500
    var weaponRangeTickSnapping = true
    var weaponRangeIncrement = 100
    var fighterMinRange = 0
    var fighterMaxRange = 6000
    var fighterRangeTickSnapping = true
    var fighterRangeIncrement = 500
    var language = "Auto"

    /**
     * Includes the resolved locale from I18n, so a locale change counts as different even when the
     * stored language string stays the same, e.g. "Auto". hullModPanelMode and dumpUiDiagnostics
     * are left out, so changing only those never triggers a picker rebuild.
     */
    private fun pickerUiSettings() = PickerUiSettings(
        language = language,
        resolvedLanguage = I18n.locale,
        layoutPreset = layoutPreset,
        heightMode = pickerHeightMode,
        weaponTwoColumns = weaponTwoColumnDisplay,
        fighterTwoColumns = fighterTwoColumnDisplay,
        weaponPanelMode = weaponPanelMode,
        fighterPanelMode = fighterPanelMode,
        detailMode = weaponDetailMode,
        weaponRange = RangeUiSettings(
            weaponMinRange, weaponMaxRange, weaponRangeTickSnapping, weaponRangeIncrement
        ),
        fighterRange = RangeUiSettings(
            fighterMinRange, fighterMaxRange, fighterRangeTickSnapping, fighterRangeIncrement
        )
    )

    fun reload() {
        // Runs before any reads. A non-null result takes precedence over the LunaSettings value
        // for the hull panel mode below.
        val migratedHullMode = migrateLegacyHullmodSetting()
        HullModPreferences.reload()
        // runCatching covers a failing read and the elvis covers a null result, so a missing key
        // keeps the previous value. I18n.reload must follow this read so I18n.locale matches the
        // new language.
        language = runCatching {
            LunaSettings.getString(modID, "calvavo_language")
        }.getOrDefault(language) ?: language
        I18n.reload(language)
        weaponTwoColumnDisplay = runCatching {
            LunaSettings.getBoolean(modID, "calvavo_weaponTwoColumnDisplay")
        }.getOrDefault(weaponTwoColumnDisplay) ?: weaponTwoColumnDisplay
        fighterTwoColumnDisplay = runCatching {
            LunaSettings.getBoolean(modID, "calvavo_fighterTwoColumnDisplay")
        }.getOrDefault(fighterTwoColumnDisplay) ?: fighterTwoColumnDisplay
        dumpUiDiagnostics = runCatching {
            LunaSettings.getBoolean(modID, "calvavo_dumpUiDiagnostics")
        }.getOrDefault(dumpUiDiagnostics) ?: dumpUiDiagnostics
        pickerHeightMode = runCatching {
            LunaSettings.getString(modID, "calvavo_pickerHeightMode")
        }.getOrDefault(pickerHeightMode) ?: pickerHeightMode
        // Unlike the plain fields, these pass null to parse on failure instead of keeping the old
        // mode, so parse decides the fallback.
        weaponPanelMode = PanelTakeoverMode.parse(
            runCatching { LunaSettings.getString(modID, "calvavo_weaponPanelMode") }.getOrNull())
        fighterPanelMode = PanelTakeoverMode.parse(
            runCatching { LunaSettings.getString(modID, "calvavo_fighterPanelMode") }.getOrNull())
        hullModPanelMode = migratedHullMode ?: PanelTakeoverMode.parse(
            runCatching { LunaSettings.getString(modID, HULL_PANEL_KEY) }.getOrNull())
        weaponDetailMode = DetailActivationMode.parse(
            runCatching { LunaSettings.getString(modID, "calvavo_weaponDetailMode") }.getOrNull())
        layoutPreset = runCatching {
            LunaSettings.getString(modID, "calvavo_layoutPreset")
        }.getOrDefault(layoutPreset) ?: layoutPreset
        weaponMinRange = runCatching {
            LunaSettings.getInt(modID, "calvavo_weaponMinRange")
        }.getOrDefault(weaponMinRange) ?: weaponMinRange
        weaponMaxRange = runCatching {
            LunaSettings.getInt(modID, "calvavo_weaponMaxRange")
        }.getOrDefault(weaponMaxRange) ?: weaponMaxRange
        weaponRangeTickSnapping = runCatching {
            LunaSettings.getBoolean(modID, "calvavo_weaponRangeTickSnapping")
        }.getOrDefault(weaponRangeTickSnapping) ?: weaponRangeTickSnapping
        weaponRangeIncrement = runCatching {
            LunaSettings.getInt(modID, "calvavo_weaponRangeIncrement")
        }.getOrDefault(weaponRangeIncrement) ?: weaponRangeIncrement
        fighterMinRange = runCatching {
            LunaSettings.getInt(modID, "calvavo_fighterMinRange")
        }.getOrDefault(fighterMinRange) ?: fighterMinRange
        fighterMaxRange = runCatching {
            LunaSettings.getInt(modID, "calvavo_fighterMaxRange")
        }.getOrDefault(fighterMaxRange) ?: fighterMaxRange
        fighterRangeTickSnapping = runCatching {
            LunaSettings.getBoolean(modID, "calvavo_fighterRangeTickSnapping")
        }.getOrDefault(fighterRangeTickSnapping) ?: fighterRangeTickSnapping
        fighterRangeIncrement = runCatching {
            LunaSettings.getInt(modID, "calvavo_fighterRangeIncrement")
        }.getOrDefault(fighterRangeIncrement) ?: fighterRangeIncrement
        // Applied only after both ends are read, so a pair saved in one change is normalized
        // together; the returned range's first and last become the stored ends.
        PickerRangeSettings
            .normalize(weaponMinRange, weaponMaxRange)
            .also { weaponMinRange = it.first; weaponMaxRange = it.last }
        PickerRangeSettings
            .normalize(fighterMinRange, fighterMaxRange)
            .also { fighterMinRange = it.first; fighterMaxRange = it.last }
        // For example, 0 becomes 1 and 25000 becomes 10000, so the increment is always positive.
        weaponRangeIncrement = weaponRangeIncrement.coerceIn(1, PickerRangeSettings.MAX_INCREMENT)
        fighterRangeIncrement = fighterRangeIncrement.coerceIn(1, PickerRangeSettings.MAX_INCREMENT)
    }

    /**
     * Returns null when the file cannot be read, when the legacy key is absent, or when any step
     * throws. A mode is returned only after the file has been rewritten.
     */
    private fun migrateLegacyHullmodSetting(): PanelTakeoverMode? = runCatching {
        val saved = Global.getSettings().readJSONFromCommon(LUNA_COMMON_FILE, false)
        // Move the legacy list-style key into the panel-mode key and save the file.
        if (!saved.has(LEGACY_HULL_STYLE_KEY)) return@runCatching null
        val current = saved.optString(HULL_PANEL_KEY, null)
        val migrated = PanelTakeoverMode.migrateHullmod(
            current = current,
            legacyStyle = saved.optString(LEGACY_HULL_STYLE_KEY, null)
        )
        // An existing panel-mode value is never overwritten; the key is only filled in when
        // missing. The legacy key is then removed so the migration does not run again.
        if (current == null) saved.put(HULL_PANEL_KEY, migrated.name)
        saved.remove(LEGACY_HULL_STYLE_KEY)
        Global.getSettings().writeJSONToCommon(LUNA_COMMON_FILE, saved, true)
        migrated
    }.getOrNull()

    override fun settingsChanged(modID: String) {
        // Notifications for other mods are ignored.
        if (modID != RefitSettings.modID) return
        // Both snapshots must be taken before reload() overwrites the fields.
        val oldPickerUi = pickerUiSettings()
        val oldLayout = layoutPreset
        reload()
        // Layout definitions are reloaded only when the preset string actually changes.
        if (oldLayout != layoutPreset) LayoutDefinitions.load()
        // Data-class equality compares every field, including the nested range settings, so any
        // visible picker change triggers the rebuild.
        if (oldPickerUi != pickerUiSettings()) {
            // Reset Alt detail state and rebuild open pickers with the new settings.
            CtrlState.endAltLifecycle()
            NativePicker.refreshOpenPickers()
        }
    }

    /**
     * A data class so that equals() compares field by field for change detection in
     * settingsChanged().
     */
    private data class PickerUiSettings(
        val language: String, val resolvedLanguage: String,
        val layoutPreset: String, val heightMode: String,
        val weaponTwoColumns: Boolean, val fighterTwoColumns: Boolean,
        val weaponPanelMode: PanelTakeoverMode,
        val fighterPanelMode: PanelTakeoverMode,
        val detailMode: DetailActivationMode,
        val weaponRange: RangeUiSettings, val fighterRange: RangeUiSettings,
    )

    /**
     * Groups one picker's range bounds, snapping flag and increment, so a change to any of them
     * makes the enclosing snapshot unequal.
     */
    private data class RangeUiSettings(
        val minimum: Int, val maximum: Int,
        val snapsToIncrement: Boolean, val increment: Int,
    )
}
