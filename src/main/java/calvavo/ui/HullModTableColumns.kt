/*
 * Splits a table width into column widths using fixed ratio and minimum profiles. Only three- and
 * four-column tables have a profile. allocate first gives each column its ratio share or its
 * minimum. It then takes any excess back from columns above their minimums, or scales the
 * minimums down when the total is below their sum. Finally it makes the widths add up to the
 * total exactly.
 */
package calvavo.ui

import kotlin.math.max

object HullModTableColumns {
    /**
     * The ratios in each profile sum to 1.0.
     */
    private val profiles = mapOf(
        3 to HullModColumnProfile(
            ratios = floatArrayOf(0.60f, 0.25f, 0.15f),
            minimums = floatArrayOf(230f, 100f, 55f)
        ),
        4 to HullModColumnProfile(
            ratios = floatArrayOf(0.46f, 0.20f, 0.12f, 0.22f),
            minimums = floatArrayOf(180f, 85f, 55f, 85f)
        )
    )

    /**
     * Returns null for any count other than 3 or 4.
     */
    fun profile(count: Int): HullModColumnProfile? = profiles[count]

    /**
     * Expects ratios and minimums of the same, non-zero length. For example, a total of 390 starts
     * as 234, 100 and 58.5, which overflows by 2.5. The allowances are 4, 0 and 3.5, so the result
     * is about 232.67, 100 and 57.33.
     */
    fun allocate(total: Float, profile: HullModColumnProfile): FloatArray {
        val widths = FloatArray(profile.ratios.size) { index ->
            max(total * profile.ratios[index], profile.minimums[index])
        }
        val overflow = widths.sum() - total
        if (overflow > 0f) {
            // Shrink columns in proportion to how far each sits above its minimum.
            val shrinkable = widths.indices.sumOf { index ->
                max(0f, widths[index] - profile.minimums[index]).toDouble()
            }.toFloat()
            if (shrinkable >= overflow) {
                widths.indices.forEach { index ->
                    val allowance = max(0f, widths[index] - profile.minimums[index])
                    widths[index] -= overflow * (allowance / shrinkable)
                }
            } else {
                // Below the minimums' sum, every column shrinks in proportion to its minimum.
                val scale = total / profile.minimums.sum()
                widths.indices.forEach { index -> widths[index] = profile.minimums[index] * scale }
            }
        }
        // The last column absorbs whatever remainder is left, so the widths sum to the total.
        widths[widths.lastIndex] += total - widths.sum()
        return widths
    }
}
