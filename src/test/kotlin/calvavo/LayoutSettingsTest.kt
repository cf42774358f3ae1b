package calvavo

import calvavo.ui.LayoutDefinitions
import calvavo.ui.LayoutSchemaParser
import lunalib.lunaSettings.LunaSettings
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Path

class LayoutSettingsTest {
    @Test
    fun `a LunaSettings change reaches preset and language`() {
        installSettings()
        LunaSettings.reset()
        LunaSettings.load("calvavo", Path.of("data/config/LunaSettings.csv"))
        RefitPlugin().onApplicationLoad()
        assertEquals("NORMAL", LayoutDefinitions.activeLayoutPreset)
        LunaSettings.set("calvavo", "calvavo_layoutPreset", "COMPACT")
        LunaSettings.set("calvavo", "calvavo_language", "Chinese")
        assertEquals("COMPACT", LayoutDefinitions.activeLayoutPreset)
        assertEquals("zh", I18n.locale)
        LunaSettings.reset()
        I18n.reload("English")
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
    fun `tooltips register through the game's static tooltip methods`() {
        installSettings()
        val target = com.fs.starfarer.api.ui.BaseComponent(100f, 20f)
        assertEquals(true, calvavo.ui.NativeTooltip.attach(target, 200f, com.fs.starfarer.api.ui.TooltipMakerAPI.TooltipLocation.BELOW) { })
    }
}
