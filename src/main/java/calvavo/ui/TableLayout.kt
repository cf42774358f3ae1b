/*
 * Splits a content width into column widths proportional to weights, with negative weights counted
 * as zero and equal shares when every weight is zero.
 */
package calvavo.ui

object TableLayout {
    fun columns(contentWidth: Float, weights: List<Float>): List<Float> {
        if (weights.isEmpty()) return emptyList()
        val total = contentWidth.coerceAtLeast(1f)
        val normalized = weights.map { it.coerceAtLeast(0f) }
        val sum = normalized.sum()
        var used = 0f
        // The last column gets whatever the earlier columns left. Width 100 with weights [1, 3]
        // gives 25 and then 100 − 25 = 75.
        return normalized.mapIndexed { index, weight ->
            if (index == normalized.lastIndex) (total - used).coerceAtLeast(0.01f)
            else {
                val width = (total * (if (sum > 0f) weight / sum else 1f / weights.size))
                    .coerceAtLeast(0.01f)
                used += width
                width
            }
        }
    }
}
