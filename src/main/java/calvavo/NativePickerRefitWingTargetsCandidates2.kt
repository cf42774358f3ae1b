/*
 * Reads a fighter wing spec's id, returning null if reading it throws.
 */
package calvavo

import com.fs.starfarer.api.loading.FighterWingSpecAPI

private object NativePickerRefitWingTargetsCandidates2 : (FighterWingSpecAPI) -> String? {
    override fun invoke(it: FighterWingSpecAPI): String? = runCatching { it.id }.getOrNull()
}
