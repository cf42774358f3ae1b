/*
 * Reads a fighter wing spec's id, returning null if reading it throws.
 */
package calvavo

import com.fs.starfarer.api.loading.FighterWingSpecAPI

private object WingSpecIdOrNull : (FighterWingSpecAPI) -> String? {
    override fun invoke(spec: FighterWingSpecAPI): String? = runCatching { spec.id }.getOrNull()
}
