/*
 * Holds an annotation's raw name, optional description key and group.
 */
package calvavo

internal data class DetailAnnotation(
    val rawName: String,
    val descriptionKey: String?,
    val group: DetailAnnotationGroup
)
