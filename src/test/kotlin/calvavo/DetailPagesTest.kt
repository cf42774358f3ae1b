package calvavo

import com.fs.starfarer.api.Global
import host.HostSettings
import host.HostSpecs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Path

class DetailPagesTest {
    @Test
    fun `the wing page is built from its spec`() {
        val specs = HostSpecs(Path.of("stubs/host/specs.csv"))
        Global.setSettings(HostSettings(specs))
        I18n.reload("English")
        val wing = WingDetailExtractor.extract(specs.wings.first())
        assertEquals("Needle Wing", wing.title)
        assertEquals(listOf("Fighter", "V", "Fighter"), wing.metadata)
        assertEquals("3" to "Needle", wing.rows.associate { it.labelKey to it.value }.let { it["wing.details.fighters"] to it["wing.details.hull"] })
        assertEquals(emptyList<Any>(), wing.comparisons)
    }
}
