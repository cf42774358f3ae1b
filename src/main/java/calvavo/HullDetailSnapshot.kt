/*
 * Data class bundling an id, a title, metadata strings and a list of sections.
 */
package calvavo

data class HullDetailSnapshot(
    val id: String,
    val title: String,
    val metadata: List<String>,
    val sections: List<HullDetailSection>
)
