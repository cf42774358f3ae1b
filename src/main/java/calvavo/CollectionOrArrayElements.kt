/*
 * Views a collection or array as a sequence of its elements; any other value gives an empty
 * sequence.
 */
package calvavo

private object CollectionOrArrayElements : (Any) -> Sequence<Any?> {
    override fun invoke(value: Any): Sequence<Any?> = when (value) {
        is Collection<*> -> value.asSequence()
        is Array<*> -> value.asSequence()
        else -> emptySequence()
    }
}
