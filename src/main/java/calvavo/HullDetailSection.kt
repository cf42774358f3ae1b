/*
 * Data class that groups a title key with a list of HullDetailRow entries.
 */
package calvavo

data class HullDetailSection(
    val titleKey: String,
    val rows: List<HullDetailRow>
)
