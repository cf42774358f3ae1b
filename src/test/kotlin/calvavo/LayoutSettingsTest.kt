package calvavo

import calvavo.ui.LayoutDefinitions
import calvavo.ui.LayoutSchemaParser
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
        installSettings()
        LunaSettings.reset()
        LunaSettings.load("calvavo", Path.of("data/config/LunaSettings.csv"))
        val system = Locale.getDefault()
        Locale.setDefault(Locale.FRENCH)
        try {
            RefitPlugin().onApplicationLoad()
            assertEquals("NORMAL" to "en", LayoutDefinitions.activeLayoutPreset to I18n.locale)
            val english = I18n.text("search.placeholder")
            assertEquals("Tags (3)" to "no.such.key", I18n.text("details.annotations.tags", "count" to 3) to I18n.text("no.such.key"))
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
        fun errors(from: String, to: String) = LayoutSchemaParser.parse(text.replaceFirst(from, to)).errors.map { it.message }
        assertEquals(true, errors("\"type\": \"row\"", "\"type\": \"table\"").any { "unknown node type" in it })
        assertEquals(true, errors("\"picker.sidebar.minWidth\"", "\"no.such.metric\"").any { "unknown metric" in it })
        assertEquals(true, errors("\"id\": \"weapon.body\"", "\"id\": \"weapon.toolbar\"").any { "duplicate node id" in it })
        assertEquals(true, errors("\"slot\": \"RESULT_LIST\"", "\"slot\": \"NOPE\"").any { "unknown slot" in it })
        assertEquals(true, LayoutSchemaParser.parse(JSONObject(text).put("version", 2)).errors.isNotEmpty())
    }

    @Test
    fun `a tooltip registers on its component through the game's static tooltip methods, with the builder's content`() {
        installSettings()
        val target = com.fs.starfarer.api.ui.BaseComponent(100f, 20f)
        assertEquals(true, calvavo.ui.NativeTooltip.attach(target, 200f, com.fs.starfarer.api.ui.TooltipMakerAPI.TooltipLocation.BELOW) { addPara("Hint", 0f) })
        assertEquals(listOf("Hint"), target.hoverTooltip.childrenCopy.map { (it as com.fs.starfarer.api.ui.BaseLabel).text })
    }
}
