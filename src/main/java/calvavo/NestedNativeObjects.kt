/*
 * Lists the objects that NativePicker.findNativeObjects finds inside an owner, passing it 3 and
 * 96.
 */
package calvavo

private object NestedNativeObjects : (Any) -> Sequence<Any?> {
    override fun invoke(owner: Any): Sequence<Any?> =
        NativePicker.findNativeObjects(owner, 3, 96).asSequence()
}
