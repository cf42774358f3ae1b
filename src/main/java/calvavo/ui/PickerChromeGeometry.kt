/*
 * Result of PickerChromeLayout.measure; rail fields are null when the rail is hidden.
 */
package calvavo.ui

data class PickerChromeGeometry(
    val columns: Int,
    val resultsX: Float,
    val resultsWidth: Float,
    val railX: Float?,
    val railWidth: Float?,
    val fullWidth: Float
)
