/*
 * An empty layout node whose only setting is its flex weight.
 */
package calvavo.ui

class FlexibleSpacer(
    id: String,
    weight: Float = 1f,
) : LayoutNode(id, 0f, 0f) {
    val flexWeight: Float = weight
}
