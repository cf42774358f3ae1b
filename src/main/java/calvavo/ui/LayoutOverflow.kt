/*
 * Declares the overflow modes Visible, Clip and Scroll.
 */
package calvavo.ui

enum class LayoutOverflow { Visible, Clip, Scroll }
