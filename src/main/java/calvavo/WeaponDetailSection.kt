/*
 * Groups detail rows under one section title key, in list order.
 */
package calvavo

internal data class WeaponDetailSection(
    val titleKey: String,
    val rows: List<WeaponDetailRow>
)
