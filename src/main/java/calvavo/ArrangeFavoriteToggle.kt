/*
 * Click handler that stores the opposite of the captured favorite flag for a slot and weapon id.
 */
package calvavo

internal class ArrangeFavoriteToggle(
    private val slot: String?,
    private val id: String?,
    private val saved: Boolean
) : () -> Unit {
    override fun invoke() {
        // Does nothing when either value is null.
        if (slot != null && id != null) {
            FavoriteWeapons.setFavorite(
                slot, id, !saved
            )
        }
    }
}
