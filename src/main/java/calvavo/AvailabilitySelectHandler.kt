/*
 * Handles an availability button click by updating the state's mode and passing the result to the
 * frame's filters.
 */
package calvavo

import java.awt.Color

internal class AvailabilitySelectHandler(
    private val availability: List<Pair<Availability, Pair<String, Color>>>,
    private val state: WeaponState,
    private val frame: NativePicker.Frame,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        val mode = availability[index].first
        // Clicking the mode that is already active resets it to ALL.
        state.availability = if (state.availability == mode) Availability.ALL else mode
        NativePicker.setAvailability(frame.filters, state.availability)
    }
}
