/*
 * Tests whether a fighter wing spec's id is among the installed ids, treating an id lookup that
 * throws as not installed.
 */
package calvavo

import com.fs.starfarer.api.loading.FighterWingSpecAPI

private class InstalledWingSpecFilter(
    private val installedIds: Set<String>
) : (FighterWingSpecAPI) -> Boolean {
    override fun invoke(candidate: FighterWingSpecAPI): Boolean =
        runCatching { candidate.id in installedIds }.getOrDefault(false)
}
