/*
 * Builds the weapon sort control: a header button showing the current sort mode, plus, when the
 * shared WeaponState says the dropdown is open, a one-column list of every sort mode placed on the
 * popup host. Clicks only change fields in WeaponState, and the open flag is read only when this
 * function runs. The caller gets the header panel and either the dropdown panel or null.
 */
package calvavo.filterpanels

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.I18n
import calvavo.PickerDiagnostics
import calvavo.WeaponSortMode
import calvavo.WeaponState
import calvavo.ui.FilterRow
import calvavo.ui.LayoutGrid
import calvavo.ui.LayoutNode
import calvavo.ui.LayoutRect

internal fun UIPanelAPI.createWeaponStatSortPanel(
    width: Float,
    height: Float,
    pickerPanel: UIPanelAPI,
    filterData: WeaponState,
    popupHost: UIPanelAPI
): Pair<CustomPanelAPI, CustomPanelAPI?> {
    val buttons = FilterRow(this, width, height, pickerPanel)
    buttons.renderButton(
        LayoutRect(0f, 0f, width, height),
        FilterRow.ButtonSpec(I18n.text("sort.header", "mode" to filterData.sortMode.displayName), selected = filterData.sortMode != WeaponSortMode.NONE)
    ) {
        // The header click only flips the open flag, and the list appears on a later build.
        filterData.sortDropdownOpen = filterData.sortDropdownOpen.not()
    }

    var dropdown: CustomPanelAPI? = null
    if (filterData.sortDropdownOpen) {
        val modes = WeaponSortMode.values()
        // The dropdown is one button tall per mode, so 5 modes at height 20 give a 100-tall panel.
        val dropdownOwner = FilterRow(popupHost, width, modes.size * height, pickerPanel)
        val items = LayoutGrid("weapon-sort-choices", columns = 1, gap = 0f)
        // Nodes are added in mode order, so the index passed to the click callback maps straight
        // back to modes[index].
        modes.indices.forEach { index -> items.add(LayoutNode("weapon-sort-$index", height)) }
        items.measure(width)
        items.arrange(0f, 0f, width)
        dropdownOwner.renderButtons(
            items,
            modes.map { mode -> FilterRow.ButtonSpec(mode.displayName, selected = mode == filterData.sortMode) }
        ) { index ->
            filterData.sortMode = modes[index]
            // Choosing a mode also closes the list.
            filterData.sortDropdownOpen = false
        }
        PickerDiagnostics.dumpDropdown("sort", dropdownOwner.panel, modes.map { mode -> mode.displayName })
        dropdown = dropdownOwner.panel
    }

    return buttons.panel to dropdown
}
