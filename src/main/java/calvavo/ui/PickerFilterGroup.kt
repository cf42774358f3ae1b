/*
 * Pairs a picker slot with an optional column count and heading flag.
 */
package calvavo.ui

internal data class PickerFilterGroup(
    val slot: PickerSlot,
    val columns: Int?,
    val heading: Boolean?
)
