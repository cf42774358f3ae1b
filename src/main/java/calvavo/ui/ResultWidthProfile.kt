/*
 * Lists two fixed constants, DEFAULT and ALTSTYLE, with no attached behavior.
 */
package calvavo.ui

enum class ResultWidthProfile { DEFAULT, ALTSTYLE }
