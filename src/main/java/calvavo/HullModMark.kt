/*
 * Enum with two marks, BLACKLIST and FAVORITE, with BLACKLIST first by ordinal.
 */
package calvavo

enum class HullModMark {
    BLACKLIST,
    FAVORITE
}
