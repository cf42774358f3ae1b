/*
 * Lists fourteen picker slots, covering toolbar, result areas, rail, detail overlay and individual
 * filter groups.
 */
package calvavo.ui

internal enum class PickerSlot {
    TOOLBAR,
    FIXED_FILTERS,
    RESULT_HEADER,
    RESULT_LIST,
    RAIL,
    DETAIL_OVERLAY,
    AVAILABILITY,
    WEAPON_TYPE,
    WEAPON_PROPERTIES,
    WING_TYPE,
    DAMAGE_TYPE,
    RANGE,
    MANNING,
    MOD_SOURCE
}
