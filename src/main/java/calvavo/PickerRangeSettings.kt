/*
 * Clamps a chosen range into 0..99,000 and keeps the maximum strictly above the minimum.
 */
package calvavo

object PickerRangeSettings {
    const val MIN_VALUE = 0
    const val MAX_VALUE = 99_000
    const val MAX_INCREMENT = 10_000

    fun normalize(minimum: Int, maximum: Int): IntRange {
        val safeMinimum = minimum.coerceIn(MIN_VALUE, MAX_VALUE - 1)
        // For example, normalize(500, 200) gives 500..501, and normalize(-5, 120000) gives
        // 0..99000.
        val safeMaximum = maximum.coerceIn(safeMinimum + 1, MAX_VALUE)
        return safeMinimum..safeMaximum
    }
}
