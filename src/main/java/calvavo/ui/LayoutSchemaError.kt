/*
 * Holds a path and a message as one immutable value compared by content.
 */
package calvavo.ui

data class LayoutSchemaError(val path: String, val message: String)
