/*
 * Bundles one fighter wing's id, title, metadata pills, summary rows, carrier comparisons, detail
 * sections and annotations.
 */
package calvavo

internal data class WingDetailSnapshot(
    val wingId: String,
    val title: String,
    val metadata: List<String>,
    val rows: List<WingDetailRow>,
    val comparisons: List<WingDetailComparison>,
    val sections: List<WingDetailSection>,
    val annotations: List<DetailAnnotation>
)
