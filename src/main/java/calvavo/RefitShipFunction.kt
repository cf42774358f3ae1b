/*
 * Wraps the receiver's refitShip method as a function value that takes any object.
 */
package calvavo

import com.fs.starfarer.api.combat.ShipAPI

private class RefitShipFunction(
    private val receiver: NativePicker,
) : (Any) -> ShipAPI? {
    override fun invoke(root: Any): ShipAPI? {
        return receiver.refitShip(root)
    }
}
