/*
 * Flips a weapon option chosen by button index: 0 similar weapons, 1 favorites first, 2 same size
 * first; any other index changes nothing.
 */
package calvavo

internal class ToggleOptionHandler(private val state: WeaponState) : (Int) -> Unit {
    override fun invoke(index: Int) {
        when (index) {
            0 -> state.similarWeapons.isEnabled = !state.similarWeapons.isEnabled
            1 -> state.favoriteWeaponsFirst.isEnabled = !state.favoriteWeaponsFirst.isEnabled
            2 -> state.sameSizeFirst = !state.sameSizeFirst
        }
    }
}
