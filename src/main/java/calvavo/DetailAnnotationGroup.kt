/*
 * Enumerates the three groups an annotation can be assigned to.
 */
package calvavo

internal enum class DetailAnnotationGroup {
    AI_BEHAVIOR,
    TAG,
    INTERNAL_CLASSIFICATION
}
