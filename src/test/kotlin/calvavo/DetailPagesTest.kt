package calvavo

import com.fs.starfarer.api.Global
import host.HostSettings
import host.HostSpecs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Path

class DetailPagesTest {
    @Test
    fun `weapon and wing pages are built from their specs`() {
        val specs = HostSpecs(Path.of("stubs/host/specs.csv"))
        Global.setSettings(HostSettings(specs))
        I18n.reload("English")
        val weapon = WeaponDetailExtractor.extract(specs.weapons.first { it.weaponId == "autocannon" })
        val wing = WingDetailExtractor.extract(specs.wings.first())
        assertEquals("Autocannon", weapon.title)
        val basic = weapon.sections.first { it.titleKey == "details.basic" }.rows.associateBy { it.labelKey }
        assertEquals("800" to DetailQuality.EXACT, basic.getValue("details.range").let { it.value to it.quality })
        assertEquals("details.damage.kinetic", basic.getValue("details.damageType").valueKey)
        assertEquals(listOf("details.dph" to "65", "details.cycleDps" to "130"), weapon.sections.first { it.titleKey == "details.output" }.rows.take(2).map { it.labelKey to it.value })
        assertEquals("Needle Wing", wing.title)
        assertEquals(listOf("Fighter", "V", "Fighter"), wing.metadata)
        assertEquals("3" to "Needle", wing.rows.associate { it.labelKey to it.value }.let { it["wing.details.fighters"] to it["wing.details.hull"] })
        assertEquals(emptyList<Any>(), wing.comparisons)
    }
}
