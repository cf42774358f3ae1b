/*
 * Enumerates four availability values, with ALL as the first entry.
 */
package calvavo

enum class Availability {
    ALL, INVENTORY, PUBLIC_MARKET, BLACK_MARKET
}
