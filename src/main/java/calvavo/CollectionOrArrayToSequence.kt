/*
 * Turns a collection or object array into a lazy sequence of its elements. Primitive arrays and
 * other values give an empty sequence.
 */
package calvavo

private object CollectionOrArrayToSequence : (Any) -> Sequence<Any?> {
    override fun invoke(value: Any): Sequence<Any?> {
        return when (value) {
            is Collection<*> -> value.asSequence()
            is Array<*> -> value.asSequence()
            else -> emptySequence()
        }
    }
}
