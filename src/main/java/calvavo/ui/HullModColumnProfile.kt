package calvavo.ui

/** Width ratios and minimum widths of the hull-mod columns. */
data class HullModColumnProfile(val ratios: FloatArray, val minimums: FloatArray)
