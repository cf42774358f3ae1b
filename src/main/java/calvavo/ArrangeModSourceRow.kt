/*
 * Draws the mod-source filter section. It places a heading, then a ModSourceTree that fills the
 * row height left below it. The tree receives the picker, the shared weapon state, the source list
 * and a fixed key string. The heading offset is computed once and used for both the tree's height
 * and its placement.
 */
package calvavo

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.ui.FilterRow
import calvavo.ui.LayoutRect
import calvavo.ui.ModSourceTree
import calvavo.ui.PickerLayoutSpec
import calvavo.ui.PickerSlot
import calvavo.ui.ResponsiveMetrics

internal class ArrangeModSourceRow(
    private val row: Float,
    private val controlGap: Float,
    private val picker: UIPanelAPI,
    private val state: WeaponState,
    private val sources: List<NativePicker.ModSource>,
    private val layout: PickerLayoutSpec,
    private val metrics: ResponsiveMetrics,
    private val headingHeight: Float,
    private val headingOffset: Float
) : (FilterRow, LayoutRect) -> Unit {
    override fun invoke(s: FilterRow, r: LayoutRect) {
        WeaponPickerLayout.arrangeHeading(
            layout, metrics, headingHeight, PickerSlot.MOD_SOURCE, s, r,
            I18n.text("filters.modSource")
        )
        // This single value drives both the height reduction and the vertical shift, so the two
        // cannot disagree.
        val offset =
            WeaponPickerLayout.arrangeFilterHeadingOffset(
                layout,
                metrics,
                headingOffset,
                PickerSlot.MOD_SOURCE
            )
        // Height is whatever remains under the heading, with a floor of one row. For example,
        // r.height 40, offset 24 and row 22 give max(16, 22) = 22.
        val tree = ModSourceTree(
            s.panel, r.width,
            (r.height - offset)
                .coerceAtLeast(row), row, controlGap, picker,
            state, sources, "weapons:modSources"
        )
        // The same floored height is applied to the panel, so its bounds match the size the tree
        // was built with.
        tree.panel.position.setSize(
            r.width,
            (r.height - offset)
                .coerceAtLeast(row)
        )
        // Because of the one-row floor, the tree can extend past the bottom of r when the row is
        // short.
        tree.panel.position.inTL(r.x, r.y + offset)
    }
}
