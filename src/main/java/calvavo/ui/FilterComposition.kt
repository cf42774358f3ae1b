/*
 * Names the two ways the filter controls can be arranged.
 */
package calvavo.ui

enum class FilterComposition {
    STANDARD,
    ALT_SINGLE_COLUMN,
}
