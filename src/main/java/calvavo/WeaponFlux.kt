/*
 * Lists how a weapon's flux cost is charged, or unknown.
 */
package calvavo

enum class WeaponFlux { ZERO_FLUX, PER_SHOT, PER_BURST, PER_SECOND, UNKNOWN }
