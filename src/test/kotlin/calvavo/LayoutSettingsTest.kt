/*
 * Covers settings and layout. A LunaSettings change reaches the layout preset and the language,
 * and the layout tree file parses with faults reported. LayoutColumn, LayoutRow and LayoutGrid
 * measure and arrange children, HullModTableColumns shares widths, and a native tooltip is
 * registered. Files are read from data/config relative to the working directory.
 */
package calvavo

import calvavo.ui.HullModTableColumns
import calvavo.ui.LayoutColumn
import calvavo.ui.LayoutDefinitions
import calvavo.ui.LayoutGrid
import calvavo.ui.LayoutInsets
import calvavo.ui.LayoutNode
import calvavo.ui.LayoutRow
import calvavo.ui.LayoutSchemaParser
import calvavo.ui.LayoutStyle
import lunalib.lunaSettings.LunaSettings
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Path
import java.util.Locale

class LayoutSettingsTest {
    @Test
    fun `a LunaSettings change reaches preset and language, an unknown system language shows English, and texts fill placeholders`() {
        // Fake settings go in first, so file loads during onApplicationLoad resolve through them.
        // LunaSettings is then reset and loaded from the mod's CSV.
        installSettings()
        LunaSettings.reset()
        LunaSettings.load("calvavo", Path.of("data/config/LunaSettings.csv"))
        val system = Locale.getDefault()
        // French is set as the system locale, and with the language on its default the locale
        // still resolves to "en".
        Locale.setDefault(Locale.FRENCH)
        try {
            RefitPlugin().onApplicationLoad()
            assertEquals("NORMAL" to "en", LayoutDefinitions.activeLayoutPreset to I18n.locale)
            val english = I18n.text("search.placeholder")
            // The {count}-style placeholder is filled from the pair, and a missing key comes back
            // as the key itself.
            assertEquals("Tags (3)" to "no.such.key", I18n.text("details.annotations.tags", "count" to 3) to I18n.text("no.such.key"))
            // Setting values through LunaSettings alone changes the preset and locale, with no
            // reload call.
            LunaSettings.set("calvavo", "calvavo_layoutPreset", "COMPACT")
            LunaSettings.set("calvavo", "calvavo_language", "Chinese")
            assertEquals("COMPACT" to "zh", LayoutDefinitions.activeLayoutPreset to I18n.locale)
            assertNotEquals(english, I18n.text("search.placeholder"))
        } finally {
            // The settings, the preset and the language return to their defaults.
            Locale.setDefault(system)
            LunaSettings.set("calvavo", "calvavo_layoutPreset", "NORMAL")
            LunaSettings.set("calvavo", "calvavo_language", "Auto")
            LunaSettings.reset()
        }
    }

    @Test
    fun `the layout tree parses and its faults are reported`() {
        val text = File("data/config/calvavo_layout_tree.json").readText()
        assertEquals(emptyList<Any>(), LayoutSchemaParser.parse(text).errors)
        // Swaps the first occurrence of a snippet in the file's text and returns the error
        // messages. Each case relies on the snippet being in the file, since the text is otherwise
        // unchanged.
        fun errors(from: String, to: String) = LayoutSchemaParser.parse(text.replaceFirst(from, to)).errors.map { it.message }
        assertEquals(true, errors("\"type\": \"row\"", "\"type\": \"table\"").any { "unknown node type" in it })
        assertEquals(true, errors("\"picker.sidebar.minWidth\"", "\"no.such.metric\"").any { "unknown metric" in it })
        assertEquals(true, errors("\"id\": \"weapon.body\"", "\"id\": \"weapon.toolbar\"").any { "duplicate node id" in it })
        assertEquals(true, errors("\"slot\": \"RESULT_LIST\"", "\"slot\": \"NOPE\"").any { "unknown slot" in it })
        // A version of 2 is reported as an error.
        assertEquals(true, LayoutSchemaParser.parse(JSONObject(text).put("version", 2)).errors.isNotEmpty())
    }

    /** A node whose height follows its width, as wrapping text does. */
    private class Text(style: LayoutStyle = LayoutStyle()) : LayoutNode("text", 0f, style = style) {
        /**
         * Height is 1000 divided by the given width, so at width 80 the height is 12.5.
         */
        override fun measure(width: Float) { rect.width = width; rect.height = 1000f / width }
    }

    @Test
    fun `rows, columns and grids place children by the sizes they measured, and a narrow table shares its columns`() {
        // Margins of 10 on each side leave 80 of the 100 width, giving height 1000 / 80 = 12.5.
        // The column's height is that same 12.5.
        val margined = Text(LayoutStyle(margin = LayoutInsets(left = 10f, right = 10f)))
        val column = LayoutColumn("column").apply { add(margined); measure(100f); arrange(0f, 0f, 100f) }
        assertEquals(listOf(80f, 12.5f, 12.5f), listOf(margined.rect.width, margined.rect.height, column.rect.height))
        // In a row of width 100, the growing node holds its minimum of 20 and the text takes the
        // remaining 80, giving height 12.5.
        val grow = LayoutNode("grow", 10f, style = LayoutStyle(minWidth = 20f, flexGrow = 1f))
        val text = Text()
        LayoutRow("row").apply { add(grow); add(text); measure(100f) }
        assertEquals(listOf(20f, 80f, 12.5f), listOf(grow.rect.width, text.rect.width, text.rect.height))
        // With two columns and heights 10, 30, 20, 20, the first row is as tall as its tallest
        // cell, 30, so the second row starts at y 30.
        val grid = LayoutGrid("grid", columns = 2).apply { listOf(10f, 30f, 20f, 20f).forEachIndexed { i, h -> add(LayoutNode("cell$i", h)) } }
        grid.measure(100f)
        grid.arrange(0f, 0f, 100f)
        assertEquals(listOf(0f, 0f, 30f, 30f), grid.childrenCopy().map { it.rect.y })
        // Below the minimums' sum every column keeps its share of them.
        assertEquals(listOf(179, 78, 43), HullModTableColumns.allocate(300f, HullModTableColumns.profile(3)!!).map { Math.round(it) })
    }

    @Test
    fun `a tooltip registers on its component through the game's static tooltip methods, with the builder's content`() {
        // Fake settings are needed for createCustom, which builds the tooltip panel.
        installSettings()
        val target = com.fs.starfarer.api.ui.BaseComponent(100f, 20f)
        // attach reports success, and the label added by the builder lambda ends up as the only
        // child of the target's hoverTooltip.
        assertEquals(true, calvavo.ui.NativeTooltip.attach(target, 200f, com.fs.starfarer.api.ui.TooltipMakerAPI.TooltipLocation.BELOW) { addPara("Hint", 0f) })
        assertEquals(listOf("Hint"), target.hoverTooltip.childrenCopy.map { (it as com.fs.starfarer.api.ui.BaseLabel).text })
    }
}
