/*
 * Draws the weapon-type filter row as a localized heading and a grid with one button per kind, and
 * hands clicks to WeaponKindSelectHandler. A kind's button is enabled only when that kind is in
 * availableKinds.
 */
package calvavo

import com.fs.starfarer.api.combat.WeaponAPI.WeaponType

import java.awt.Color

import calvavo.ui.FilterRow
import calvavo.ui.LayoutRect
import calvavo.ui.PickerLayoutSpec
import calvavo.ui.PickerSlot
import calvavo.ui.ResponsiveMetrics

internal class WeaponKindRowRenderer(
    private val kinds: List<Pair<WeaponType, Pair<String, Color>>>,
    private val layout: PickerLayoutSpec,
    private val metrics: ResponsiveMetrics,
    private val headingHeight: Float,
    private val headingOffset: Float,
    private val availableKinds: Set<WeaponType>,
    private val state: WeaponState,
) : (FilterRow, LayoutRect) -> Unit {
    override fun invoke(s: FilterRow, r: LayoutRect) {
        WeaponPickerLayout.arrangeHeading(layout, metrics, headingHeight, PickerSlot.WEAPON_TYPE, s, r, I18n.text("filters.weaponType"))
        val cells = WeaponPickerLayout.arrangeButtonGrid(layout, metrics, headingOffset, PickerSlot.WEAPON_TYPE, r, kinds.size)
        s.renderButtons(cells, kinds.map { pair ->
                val kind = pair.first
                FilterRow.ButtonSpec(
                    pair.second.first,
                    selected = state.weaponKind == kind || (state.weaponKind == null && availableKinds.contains(kind)),
                    enabled = availableKinds.contains(kind),
                    color = pair.second.second,
                )
            },
            WeaponKindSelectHandler(kinds, state, availableKinds),
        )
    }
}
