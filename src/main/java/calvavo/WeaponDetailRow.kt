/*
 * Carries one labelled value line for a weapon detail view.
 */
package calvavo

/**
 * Change fields default to null, absolute display and neutral benefit when a row shows no
 * comparison.
 */
internal data class WeaponDetailRow(
    val labelKey: String,
    val value: String,
    val quality: DetailQuality,
    val valueKey: String? = null,
    val baseValue: String? = null,
    val changeRatio: Float? = null,
    val changeValue: Float? = null,
    val changeDisplay: ChangeDisplay = ChangeDisplay.ABSOLUTE,
    val benefit: BenefitDirection = BenefitDirection.NEUTRAL
)
