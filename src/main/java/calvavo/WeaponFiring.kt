/*
 * Lists how a weapon fires: single shots, bursts or interruptible bursts.
 */
package calvavo

enum class WeaponFiring { SINGLE, BURST, INTERRUPTIBLE_BURST }
