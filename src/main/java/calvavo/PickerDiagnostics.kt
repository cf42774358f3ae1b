/*
 * Writes diagnostic log events that describe the layout of native picker dialogs and dropdown
 * popups, but only while RefitSettings.dumpUiDiagnostics is on. dumpLayout logs each dialog's
 * panel bounds, sizes, column and item counts and two-column setting, at most once per dialog. A
 * weak map keeps track of which dialogs are done. dumpDropdown logs a popup's bounds, opacity,
 * visibility and nested buttons on every call. Both format positions through bounds.
 */
package calvavo

import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.WeakHashMap
import calvavo.ui.GameAccess
import calvavo.ui.getBottom
import calvavo.ui.getChildrenCopy
import calvavo.ui.getHeight
import calvavo.ui.getLeft
import calvavo.ui.getParent
import calvavo.ui.getWidth

object PickerDiagnostics {
    /**
     * Remembers dialogs already dumped. Weak keys let a closed dialog be collected even though it
     * is still a key here.
     */
    private val dumpedLayouts = WeakHashMap<UIPanelAPI, Boolean>()

    fun dumpLayout(frame: NativePicker.Frame) {
        // put returns the previous value, so a non-null result means this dialog was already
        // logged. The settings check short-circuits first, so no mark is stored while diagnostics
        // are off.
        if (!RefitSettings.dumpUiDiagnostics ||
            dumpedLayouts.put(frame.dialog, true) != null
        ) return
        // -1 means getItems did not return a collection, which sets it apart from an empty list,
        // which gives 0.
        val itemCount = (GameAccess.invoke(frame.list, "getItems") as? Collection<*>)?.size ?: -1
        // A getColumns call that throws or returns null is logged as "?".
        val columns = runCatching { GameAccess.invoke(frame.list, "getColumns") }.getOrNull() ?: "?"
        // A linked map keeps the log fields in insertion order. twoColumn reports the weapon
        // setting when a getPickedWeaponSpec method matches on the dialog, and the fighter setting
        // otherwise.
        RFDebugLog.event("picker", "layout", linkedMapOf(
            "class" to frame.dialog::class.java.name,
            "dialog" to bounds(frame.dialog),
            "inner" to bounds(frame.inner),
            "list" to bounds(frame.list),
            "filters" to bounds(frame.filters),
            "frame" to "${frame.width}x${frame.height}",
            "innerSize" to "${frame.innerWidth}x${frame.innerHeight}",
            "columns" to columns,
            "items" to itemCount,
            "innerChildren" to getChildrenCopy(frame.inner).size,
            "twoColumn" to if (GameAccess.getMethodsMatching(
                    frame.dialog,
                    "getPickedWeaponSpec",
                    0
                ).isNotEmpty()
            ) RefitSettings.weaponTwoColumnDisplay else RefitSettings.fighterTwoColumnDisplay
        ))
    }

    /**
     * Unlike dumpLayout, this logs on every call; missing choices are logged as an empty list.
     */
    fun dumpDropdown(
        title: String,
        popup: UIComponentAPI,
        choices: List<String>? = null
    ) {
        if (!RefitSettings.dumpUiDiagnostics) return
        // Popups that are not panels are skipped without logging.
        val panel = popup as? UIPanelAPI ?: return
        // Buttons are the direct children of each panel returned by
        // NativePicker.descendants(panel, 8), with duplicates dropped; a null or throwing button
        // text is logged as an empty string.
        RFDebugLog.event("dropdown", "layout", linkedMapOf(
            "id" to title,
            "class" to popup::class.java.name,
            "bounds" to bounds(popup),
            "opacity" to panel.opacity,
            "visible" to runCatching { GameAccess.invoke(popup, "isVisible") as? Boolean }.getOrNull(),
            "choices" to choices.orEmpty(),
            "buttons" to NativePicker.descendants(panel, 8)
                .flatMap { getChildrenCopy(it).filterIsInstance<ButtonAPI>() }
                .distinct()
                .map { button ->
                    linkedMapOf(
                        "text" to runCatching { (button.text ?: "").trim() }.getOrDefault(""),
                        "bounds" to bounds(button),
                        "enabled" to button.isEnabled,
                        "checked" to button.isChecked
                    )
                }
        ))
    }

    /**
     * Produces "(left,bottom) widthxheight parent=ClassName", and the parent part reads null when
     * the component has no parent.
     */
    fun bounds(component: UIComponentAPI): String =
        "(${getLeft(component)},${getBottom(component)}) ${getWidth(component)}x${getHeight(component)} parent=${getParent(component)?.javaClass?.name}"
}
