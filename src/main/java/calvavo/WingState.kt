/*
 * Holds the wing picker's filters: one flag per WingRole, crewed and uncrewed flags, the favorite
 * wing ids, and whether the source panel is open. reset re-enables every flag and clears the rest.
 */
package calvavo

import com.fs.starfarer.api.loading.WingRole

class WingState : PickerState(false) {
    private val roleFlags = WingRole.values().associateWith { Flag() }
    val manned = Flag()
    val unmanned = Flag()
    var sourcePanelOpen = false
    var favoriteWingIds = emptySet<String>()
    fun roleFlag(role: WingRole) = roleFlags.getValue(role)
    /**
     * A role with no flag in the map is accepted.
     */
    fun acceptsRole(role: WingRole) = roleFlags[role].let { it == null || it.isEnabled }
    fun acceptsManned(crewed: Boolean) = if (crewed) manned.isEnabled else unmanned.isEnabled
    override fun reset() {
        super.reset()
        roleFlags.values.forEach { it.isEnabled = true }
        manned.isEnabled = true
        unmanned.isEnabled = true
        favoriteWingIds = emptySet()
        sourcePanelOpen = false
    }
}
