/*
 * A LayoutNode that takes only an id and a height and adds no behaviour.
 */
package calvavo.ui

class Spacer(id: String, height: Float) : LayoutNode(id, height)
