/*
 * Turns option clicks into lists of selection flags, where choice 0 means every option and choice
 * k means index k-1. The Flag overloads read isEnabled, compute a new list and write it back, and
 * rangeValue maps a slider fraction onto an integer range.
 */
package calvavo

object FilterSelection {
    fun groupSelection(selected: List<Boolean>, choice: Int, multi: Boolean): List<Boolean> {
        // choice may equal selected.size because choices are offset by one.
        require(choice in 0..selected.size) { "Failed requirement." }
        if (choice == 0) return List(selected.size) { true }
        val target = choice - 1
        if (!multi) return selected.indices.map { it == target }
        val updated = selected.mapIndexed { index, wasSelected ->
            if (index == target) !wasSelected else wasSelected
        }
        // Example: [true,false] with choice 1 toggles index 0 off, leaving none selected, so all
        // turn back on.
        return if (updated.none { it }) List(selected.size) { true } else updated
    }

    fun optionalSingleSelection(selected: List<Boolean>, choice: Int): List<Boolean> {
        require(choice in 0..selected.size) { "Failed requirement." }
        if (choice == 0) return List(selected.size) { true }
        val target = choice - 1
        // If the target is already the only selection, clicking it restores all options.
        val onlyTarget = selected.indices.all { selected[it] == (it == target) }
        return if (onlyTarget) List(selected.size) { true } else selected.indices.map { it == target }
    }

    fun groupSelection(selected: List<Boolean>, choices: Set<Int>, multi: Boolean): List<Boolean> {
        require(choices.all { it in selected.indices }) { "Failed requirement." }
        if (choices.isEmpty()) return selected
        if (!multi) return selected.indices.map { it in choices }
        // The set turns on if any member is off, otherwise it turns off.
        val turnOn = choices.any { !selected[it] }
        val updated = selected.mapIndexed { index, wasSelected -> if (index in choices) turnOn else wasSelected }
        return if (updated.none { it }) List(selected.size) { true } else updated
    }

    fun selectGroup(flags: List<Flag>, choice: Int) {
        groupSelection(flags.map { it.isEnabled }, choice, false).forEachIndexed { index, selected ->
            flags[index].isEnabled = selected
        }
    }

    fun select(flags: List<Flag>, clicked: Flag) {
        // Clicking the sole enabled flag re-enables all; flags match by identity.
        if (flags.count { it.isEnabled } == 1 && clicked.isEnabled) {
            flags.forEach { it.isEnabled = true }
        } else {
            flags.forEach { it.isEnabled = it === clicked }
        }
    }

    fun optionSelected(flags: List<Flag>, choice: Int): Boolean =
        if (choice == 0) flags.all { it.isEnabled }
        else flags.indices.all { flags[it].isEnabled == (it == choice - 1) }

    fun groupOptionSelected(selected: List<Boolean>, choice: Int): Boolean =
        choice in 0..selected.size && (
            if (choice == 0) selected.all { it }
            else !selected.all { it } && selected[choice - 1]
        )

    fun multiOptionSelected(flags: List<Flag>, choice: Int): Boolean =
        groupOptionSelected(flags.map { it.isEnabled }, choice)

    fun selectOption(flags: List<Flag>, choice: Int) {
        selectGroup(flags, choice)
    }

    fun rangeValue(fraction: Float, min: Int, max: Int, step: Int, snap: Boolean): Float {
        // An empty or inverted range is widened to one unit above min.
        val tMax = maxOf(max, min + 1)
        val raw = min + fraction.coerceIn(0f, 1f) * (tMax - min)
        // Example: fraction 0.5, range 0..10 and step 3 give raw 5; 5/3 rounds to 2, so the result
        // is 6.
        if (!snap || raw == min.toFloat() || raw == tMax.toFloat()) return raw
        val actualStep = maxOf(step, 1)
        return (min + Math.rint(((raw - min) / actualStep).toDouble()).toFloat() * actualStep)
            .coerceIn(min.toFloat(), tMax.toFloat())
    }
}
