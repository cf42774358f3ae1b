/*
 * Hashes any value by identity rather than by hashCode; null hashes to 0.
 */
package calvavo

private object IdentityHashCodeOf : (Any?) -> Int {
    override fun invoke(value: Any?): Int {
        return System.identityHashCode(value)
    }
}
