/*
 * Hashes any value by identity rather than by hashCode; null hashes to 0.
 */
package calvavo

private object IdentityHashCodeOf : (Any?) -> Int {
    override fun invoke(p1: Any?): Int {
        return System.identityHashCode(p1)
    }
}
