/*
 * Collects the tags of every hull-mod spec, lowercased, deduplicated and sorted; a null tag set
 * counts as empty.
 */
package calvavo

import com.fs.starfarer.api.Global

internal object HullModTagsSupplier : () -> List<String> {
    override fun invoke(): List<String> = Global.getSettings().allHullModSpecs
        .flatMap { it.tags ?: emptySet() }
        .map { it.lowercase() }
        .distinct()
        .sorted()
}
