/*
 * Groups wing detail rows under one already translated section title, in list order.
 */
package calvavo

internal data class WingDetailSection(
    val title: String,
    val rows: List<WingDetailRow>
)
