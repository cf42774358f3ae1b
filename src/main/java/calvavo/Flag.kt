/*
 * Holds one mutable on/off option, enabled unless created otherwise.
 */
package calvavo

class Flag(initiallySelected: Boolean = true) {
    var isEnabled: Boolean = initiallySelected

    fun toggle() {
        isEnabled = !isEnabled
    }
}
