/*
 * Groups a weapon's delivery, firing, ammo and flux classifications into one value compared by
 * data-class equality.
 */
package calvavo

data class WeaponSemantics(
    val delivery: WeaponDelivery,
    val firing: WeaponFiring,
    val ammo: WeaponAmmo,
    val flux: WeaponFlux,
)
