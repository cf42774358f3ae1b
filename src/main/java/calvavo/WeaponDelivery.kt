/*
 * Lists weapon delivery kinds, with continuous and burst beams kept apart, plus UNKNOWN.
 */
package calvavo

enum class WeaponDelivery {
    PROJECTILE,
    CONTINUOUS_BEAM,
    BURST_BEAM,
    MISSILE,
    UNKNOWN,
}
