/*
 * Holds blacklisted and favourite hullmod ids together with a writable flag.
 */
package calvavo

data class HullModMarksSnapshot(
    val blacklist: Set<String>,
    val favorites: Set<String>,
    val writable: Boolean
)
