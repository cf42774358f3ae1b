/*
 * Expands a root into the native objects found within depth 4 and 320 node visits.
 */
package calvavo

private object CarrierSearchRoots : (Any) -> Sequence<Any> {
    override fun invoke(root: Any): Sequence<Any> {
        return NativePicker.findNativeObjects(root, depthLimit = 4, nodeLimit = 320).asSequence()
    }
}
