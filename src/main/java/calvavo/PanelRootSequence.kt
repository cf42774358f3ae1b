/*
 * Yields the root itself first, then the native objects found beneath it within depth 6 and 900
 * node visits.
 */
package calvavo

private object PanelRootSequence : (Any) -> Sequence<Any> {
    override fun invoke(root: Any): Sequence<Any> {
        return sequenceOf(root) + NativePicker.findNativeObjects(
            root,
            depthLimit = 6,
            nodeLimit = 900
        ).asSequence()
    }
}
