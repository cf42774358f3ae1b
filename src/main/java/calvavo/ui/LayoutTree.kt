/*
 * Checks placed child nodes against their parent and against each other, returning issues instead
 * of throwing, and copies a node's rectangle onto a game UI component's size and top-left
 * position.
 */
package calvavo.ui

import com.fs.starfarer.api.ui.UIComponentAPI
import kotlin.math.max
import kotlin.math.min

fun validateLayout(parent: LayoutNode, children: List<LayoutNode>): List<LayoutIssue> {
    val issues = mutableListOf<LayoutIssue>()
    for (child in children) {
        // Edges that exactly touch the parent's bounds do not count as outside.
        val outside = child.rect.x < parent.rect.x ||
            child.rect.y < parent.rect.y ||
            child.rect.right > parent.rect.right ||
            child.rect.top > parent.rect.top
        // Any overflow mode other than Visible suppresses this issue.
        if (outside && child.style.overflow == LayoutOverflow.Visible) {
            issues.add(LayoutIssue(child.id, "overflow", "outside ${parent.id}"))
        }
    }
    // Each pair is tested once, so 4 children give 6 tests, and only the first node's id is
    // reported.
    for (i in children.indices) {
        for (j in i + 1 until children.size) {
            val a = children[i]
            val b = children[j]
            val overlapWidth = min(a.rect.right, b.rect.right) - max(a.rect.x, b.rect.x)
            val overlapHeight = min(a.rect.top, b.rect.top) - max(a.rect.y, b.rect.y)
            // Both extents must be positive: spans 0..10 and 10..20 give overlapWidth 0, so they
            // are not flagged.
            if (overlapWidth > 0f && overlapHeight > 0f && a.style.zIndex == b.style.zIndex) {
                issues.add(LayoutIssue(a.id, "overlap", "${b.id} ${overlapWidth}x${overlapHeight}"))
            }
        }
    }
    return issues
}

private val LayoutRect.right: Float
    get() = x + width

private val LayoutRect.top: Float
    get() = y + height

fun UIComponentAPI.applyLayout(node: LayoutNode) {
    position.setSize(node.rect.width, node.rect.height)
    position.inTL(node.rect.x, node.rect.y)
}
