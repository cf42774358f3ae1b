/*
 * Chooses between enhanced and vanilla panel handling; unknown stored text falls back to ENHANCED.
 */
package calvavo

enum class PanelTakeoverMode {
    ENHANCED,
    VANILLA;

    companion object {
        /**
         * Trims the input and ignores case, so " vanilla " gives VANILLA, while null or
         * unrecognised text gives ENHANCED.
         */
        fun parse(value: String?): PanelTakeoverMode =
            entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: ENHANCED

        /**
         * A stored current value always wins, even an unrecognised one. The legacy "Vanilla" style
         * only counts when no current value exists.
         */
        fun migrateHullmod(current: String?, legacyStyle: String?): PanelTakeoverMode = when {
            current != null -> parse(current)
            legacyStyle.equals("Vanilla", ignoreCase = true) -> VANILLA
            else -> ENHANCED
        }
    }
}
