/*
 * Lists the ammunition kinds a weapon can have, plus an INVALID case.
 */
package calvavo

enum class WeaponAmmo {
    UNLIMITED,
    FINITE,
    REGENERATING,
    INVALID,
}
