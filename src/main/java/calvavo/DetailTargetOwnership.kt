/*
 * Lets a picker claim a revision number; hull resolution for that revision is then refused, and
 * otherwise depends on the activation mode.
 */
package calvavo

internal object DetailTargetOwnership {
    /**
     * Before any claim, only a revision equal to Long.MIN_VALUE counts as owned.
     */
    @Volatile
    private var pickerRevision = Long.MIN_VALUE

    fun claimPicker(revision: Long) {
        pickerRevision = revision
    }

    fun pickerOwns(revision: Long): Boolean = pickerRevision == revision

    fun hullMayResolve(mode: DetailActivationMode, altHeld: Boolean, revision: Long): Boolean =
        !pickerOwns(revision) && when (mode) {
            DetailActivationMode.HOLD_ALT -> altHeld
            DetailActivationMode.TOGGLE_ALT -> true
            DetailActivationMode.DISABLED -> false
        }
}
