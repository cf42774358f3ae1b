/*
 * Splits a dialog height into list and sidebar heights. measure reports the height cap, and
 * arrange clamps a requested height to that cap, then subtracts the insets and padding to find
 * where content ends.
 */
package calvavo.ui

internal class PickerViewportLayout(
    private val heightLimit: Float,
    private val outerInsets: Float,
    private val bottomPadding: Float,
    private val listTop: Float,
    private val sidebarTop: Float
) {
    data class Result(
        val dialogHeight: Float,
        val contentBottom: Float,
        val listHeight: Float,
        val sidebarHeight: Float
    )

    fun measure(): Float = heightLimit.coerceAtLeast(1f)

    fun arrange(height: Float): Result {
        /**
         * For example, a limit of 700, a request of 900, insets 10 and padding 20 give
         * contentBottom 670; with listTop 100 the list is 570 tall, and any result below 0 becomes
         * 0.
         */
        val dialogHeight = height.coerceIn(1f, heightLimit.coerceAtLeast(1f))
        val contentBottom = (dialogHeight - outerInsets - bottomPadding).coerceAtLeast(0f)
        return Result(
            dialogHeight = dialogHeight,
            contentBottom = contentBottom,
            listHeight = (contentBottom - listTop).coerceAtLeast(0f),
            sidebarHeight = (contentBottom - sidebarTop).coerceAtLeast(0f)
        )
    }
}
