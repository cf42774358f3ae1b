/*
 * Resolves a picker layout tree by preset and picker kind, falling back to the NORMAL preset.
 */
package calvavo.ui

data class LayoutSchema(
    val version: Int,
    val layouts: Map<String, Map<PickerKind, PickerLayoutTree>>
) {
    fun resolve(preset: String, kind: PickerKind): PickerLayoutTree {
        val normalizedPreset = preset.trim().uppercase().let {
            if (it == "ALTSTYLE") "ALTSTYLE" else "NORMAL"
        }
        // getValue throws if NORMAL, or its entry for this kind, is absent.
        return layouts[normalizedPreset]?.get(kind)
            ?: layouts.getValue("NORMAL").getValue(kind)
    }
}
