/*
 * Holds a plain width and height pair as Float values.
 */
package calvavo.ui

data class RefitWorkspaceSize(val width: Float, val height: Float)
