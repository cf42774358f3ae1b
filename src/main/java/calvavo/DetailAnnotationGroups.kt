/*
 * Removes repeats of the same group and raw name, keeping the first, then buckets by group.
 */
package calvavo

internal object DetailAnnotationGroups {
    fun grouped(items: List<DetailAnnotation>): Map<DetailAnnotationGroup, List<DetailAnnotation>> =
        items.distinctBy { it.group to it.rawName }.groupBy { it.group }
}
