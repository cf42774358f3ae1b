package calvavo

/**
 * Enumerates the three benefit directions: HIGHER, LOWER and NEUTRAL.
 */
enum class BenefitDirection {
    HIGHER, LOWER, NEUTRAL
}
