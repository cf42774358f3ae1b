/*
 * Named integer layer values, from background at zero to debug at 100.
 */
package calvavo.ui

object OverlayLayers {
    const val BACKGROUND = 0
    const val DECORATION = 10
    const val ROW_ACTION = 20
    const val POPUP = 30
    const val DEBUG = 100
}
