/*
 * Enum with three modes, NORMAL, FAVORITES and BLACKLIST, whose ordinals follow declaration order.
 */
package calvavo

enum class HullModListMode {
    NORMAL,
    FAVORITES,
    BLACKLIST
}
