package calvavo.ui

/**
 * 带 id 的布局树。
 */
data class PickerLayoutTree(
    val id: String,
    val root: LayoutConfigNode,
)
