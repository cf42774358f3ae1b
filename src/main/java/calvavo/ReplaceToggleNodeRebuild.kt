/*
 * Deferred action that flips a tree node's expanded state, then rebuilds the design tree through
 * the shared reference.
 */
package calvavo

import kotlin.jvm.internal.Ref

internal class ReplaceToggleNodeRebuild(
    private val nodeId: String,
    private val rebuildDesignTree: Ref.ObjectRef<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        SourceTreeState.toggle(nodeId)
        // The reference is read at call time, so whatever rebuild function it holds then is run.
        rebuildDesignTree.element()
    }
}
