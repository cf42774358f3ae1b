/*
 * A sealed set of toggle commands that carry ids and a mark, so a when over them can be
 * exhaustive.
 */
package calvavo.ui

import calvavo.HullModMark

sealed interface UiCommand {
    data class ToggleWeaponFavorite(val slotKey: String, val weaponId: String) : UiCommand
    data class ToggleWingFavorite(val wingId: String) : UiCommand
    data class ToggleHullModMark(val hullmodId: String, val mark: HullModMark) : UiCommand
}
