/*
 * Carries one poll result from DetailActivation, and both flags default to false.
 */
package calvavo

internal data class DetailActivationUpdate(
    val acquireTarget: Boolean = false,
    val dismiss: Boolean = false
)
