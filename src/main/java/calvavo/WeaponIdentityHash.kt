/*
 * Keys a weapon by identity hash, ignoring any hashCode override; null hashes to 0.
 */
package calvavo

import com.fs.starfarer.api.combat.WeaponAPI

private object WeaponIdentityHash : (WeaponAPI?) -> Int {
    override fun invoke(weapon: WeaponAPI?): Int {
        return System.identityHashCode(weapon)
    }
}
