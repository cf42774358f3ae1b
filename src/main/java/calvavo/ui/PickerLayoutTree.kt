package calvavo.ui

/**
 * 带 id 的布局树。
 */
data class PickerLayoutTree internal constructor(
    val id: String,
    internal val root: LayoutConfigNode,
)
