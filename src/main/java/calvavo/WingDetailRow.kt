/*
 * Carries one labelled value line for a fighter wing detail view.
 */
package calvavo

internal data class WingDetailRow(
    val labelKey: String,
    val value: String
)
