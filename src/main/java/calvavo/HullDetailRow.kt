/*
 * Immutable row pairing current and base text with optional numeric change values.
 */
package calvavo

data class HullDetailRow(
    val labelKey: String,
    val current: String,
    val base: String,
    val changeRatio: Float?,
    val changeValue: Float?,
    val display: ChangeDisplay,
    val benefit: BenefitDirection
)
