/*
 * Measures how wide the label would render a given text.
 */
package calvavo

import com.fs.starfarer.api.ui.LabelAPI

private class ReplaceFittedTextWidth(private val receiver: LabelAPI) : (String) -> Float {
    override fun invoke(text: String): Float = receiver.computeTextWidth(text)
}
