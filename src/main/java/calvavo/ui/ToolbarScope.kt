/*
 * The two toolbar scopes, FULL_CHROME and RESULTS, with no extra data.
 */
package calvavo.ui

enum class ToolbarScope {
    FULL_CHROME,
    RESULTS
}
