package calvavo.ui

/** Logical game-window dimensions. */
data class GameWindowBounds(val width: Float, val height: Float)
