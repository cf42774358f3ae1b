/*
 * Keeps a dialog drawn above the sibling panel that serves as its workspace under the dialog's
 * parent. keepAboveWorkspace looks for that sibling first in a per-dialog cache, then among panels
 * the dialog reports, then by scanning the parent's subtrees, and hands it to
 * NativePanelTree.keepAbove.
 */
package calvavo.ui

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.lang.ref.WeakReference
import java.util.WeakHashMap

internal object NativeDialogLayers {
    /**
     * Both key and value are held weakly, so this cache keeps no panel alive.
     */
    private val workspaces = WeakHashMap<UIPanelAPI, WeakReference<UIComponentAPI>>()

    fun keepAboveWorkspace(dialog: UIPanelAPI): Boolean {
        val host = runCatching { dialog.getParent() }.getOrNull() ?: return false
        // A cached workspace is reused only while it is still a different child of the same host;
        // otherwise the lookup falls through, and the new result replaces the cache entry.
        val workspace = (workspaces[dialog]?.get()?.takeIf { candidate ->
            candidate !== dialog && runCatching { candidate.getParent() === host }.getOrDefault(false)
        })
            ?: explicitWorkspace(dialog, host)
            ?: structuralWorkspace(dialog, host)
            ?: return false
        workspaces[dialog] = WeakReference(workspace)
        return NativePanelTree.keepAbove(dialog, listOf(workspace))
    }

    /**
     * Each panel returned by getRefitPanel, then getDialogParent, is mapped to the child of host
     * that contains it, so a deeply nested panel still yields a sibling of the dialog.
     */
    private fun explicitWorkspace(dialog: UIPanelAPI, host: UIPanelAPI): UIComponentAPI? =
        listOf("getRefitPanel", "getDialogParent").asSequence().mapNotNull { methodName ->
            runCatching { GameAccess.invoke(dialog, methodName) as? UIComponentAPI }.getOrNull()
        }.filter { candidate ->
            candidate !== host && candidate !== dialog
        }.mapNotNull { candidate ->
            NativePanelTree.directChildContaining(host, candidate)
        }.firstOrNull { candidate -> candidate !== dialog }

    // Falls back to the sibling branch whose subtree holds a panel exposing both getRefitPanel and getFleetList.
    private fun structuralWorkspace(dialog: UIPanelAPI, host: UIPanelAPI): UIComponentAPI? =
        host.getChildrenCopy().asSequence().filterIsInstance<UIPanelAPI>().filter { branch ->
            branch !== dialog
        }.firstOrNull { branch ->
            NativePanelTree.descendants(branch, 12).any { panel ->
                GameAccess.getMethodsMatching(panel, "getRefitPanel", 0).size == 1 &&
                    GameAccess.getMethodsMatching(panel, "getFleetList", 0).size == 1
            }
        }
}
