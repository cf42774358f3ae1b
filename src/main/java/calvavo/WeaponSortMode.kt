/*
 * Lists the weapon sort modes; each display name is looked up again from its message key on every
 * read.
 */
package calvavo

enum class WeaponSortMode(private val messageKey: String) {
    NONE("sort.default"),
    DPS("sort.dps"),
    DPH("sort.dph"),
    DPS_PER_OP("sort.dpsPerOp"),
    DPH_PER_OP("sort.dphPerOp");

    val displayName: String
        get() = I18n.text(messageKey)
}
