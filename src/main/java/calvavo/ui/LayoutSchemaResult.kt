/*
 * Pairs a parsed schema with its errors; valid needs both.
 */
package calvavo.ui

data class LayoutSchemaResult(
    val schema: LayoutSchema?,
    val errors: List<LayoutSchemaError>,
) {
    val valid: Boolean get() = schema != null && errors.isEmpty()
}
