package calvavo

/**
 * Names the two source tabs; HullModState starts on MOD and resets to MOD.
 */
enum class HullModSourceView {
    MOD,
    DESIGN,
}
