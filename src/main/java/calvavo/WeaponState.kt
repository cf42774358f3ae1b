/*
 * Holds the filter, sort and panel state of a weapon picker on top of PickerState. It offers two
 * ways back to defaults: clearFilters restores only the filtering choices, while reset also clears
 * sorting, favorites, the similarity reference, slot size and panel visibility. The six category
 * flags live in one private list exposed through fixed-index getters, so both methods can
 * re-enable them in a single pass.
 */
package calvavo

import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI

class WeaponState : PickerState(true) {
    // Compound dropdowns default open; advanced mechanics start visible.
    var filtersVisible = true
    var sourcePanelOpen = false
    var advancedOpen = true
    var sameSizeFirst = false
    var slotSize: WeaponAPI.WeaponSize? = null
    // Mechanism/kind filter, separate from slot size. When non-null, it names
    // the WeaponType the list is limited to.
    var weaponKind: WeaponAPI.WeaponType? = null

    // Category switches: projectile, beam, PD, non-PD, ammo, non-ammo.
    private val switches = List(6) { Flag() }

    /**
     * Each getter returns the same Flag instance held in switches, so toggling through it changes
     * the shared list; indices 0 to 5 must stay in the order given above.
     */
    val projectileWeapons get() = switches[0]
    val beamWeapons get() = switches[1]
    val pdWeapons get() = switches[2]
    val nonpdWeapons get() = switches[3]
    val ammoWeapons get() = switches[4]
    val nonAmmoWeapons get() = switches[5]
    val similarWeapons = Flag(false)
    val favoriteWeaponsFirst = Flag()
    var sortMode = WeaponSortMode.NONE
    var sortDropdownOpen = false
    // Reference weapon for similarity computation; cleared on reset.
    var similarityReference: WeaponSpecAPI? = null
    var favoriteSlotKey: String? = null
    var favoriteWeaponIds: Set<String> = emptySet()

    /**
     * Unlike reset, this leaves sortMode, favoriteWeaponsFirst, the favorites,
     * similarityReference, slotSize and all panel flags except advancedOpen untouched.
     */
    fun clearFilters() {
        // Clears every filter switch, including availability and kind.
        super.reset()
        switches.forEach { it.isEnabled = true }
        similarWeapons.isEnabled = false
        advancedOpen = true
        availability = Availability.ALL
        weaponKind = null
    }

    /**
     * Does not itself assign availability; favoriteWeaponsFirst is re-enabled here,
     * whereas clearFilters leaves it alone.
     */
    override fun reset() {
        super.reset()
        switches.forEach { it.isEnabled = true }
        similarWeapons.isEnabled = false
        favoriteWeaponsFirst.isEnabled = true
        sortMode = WeaponSortMode.NONE
        sortDropdownOpen = false
        similarityReference = null
        favoriteSlotKey = null
        favoriteWeaponIds = emptySet()
        filtersVisible = true
        sourcePanelOpen = false
        advancedOpen = true
        sameSizeFirst = false
        slotSize = null
        weaponKind = null
    }
}
