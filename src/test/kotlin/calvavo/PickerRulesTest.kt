package calvavo

import com.fs.starfarer.api.ModSpecAPI
import com.fs.starfarer.api.combat.DamageType
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.combat.WeaponAPI.AIHints
import com.fs.starfarer.api.combat.WeaponAPI.WeaponSize
import com.fs.starfarer.api.combat.WeaponAPI.WeaponType
import com.fs.starfarer.api.loading.HullModSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class PickerRulesTest {
    private val vanilla: ModSpecAPI? = null
    private val other = fake<ModSpecAPI>("id" to "othermod", "name" to "Other Mod")

    private fun weapon(id: String, maker: String, mod: ModSpecAPI?, pd: Boolean = false, size: WeaponSize = WeaponSize.SMALL) =
        fake<WeaponSpecAPI>(
            "weaponId" to id, "weaponName" to id.replace('_', ' '), "manufacturer" to maker, "sourceMod" to mod,
            "type" to WeaponType.BALLISTIC, "damageType" to DamageType.KINETIC, "size" to size,
            "getAIHints" to if (pd) setOf(AIHints.PD) else emptySet<AIHints>(), "tags" to emptySet<String>(),
            "maxRange" to 600f, "turnRate" to 20f, "ordnancePointCost" to 5f,
            "derivedStats" to fake<WeaponAPI.DerivedWeaponStatsAPI>("dps" to 100f, "damagePerShot" to 50f, "sustainedDps" to 100f),
        )

    private val needler = weapon("light_needler", "Tri-Tachyon", vanilla)
    private val vulcan = weapon("vulcan", "Low Tech", vanilla, pd = true)
    private val railgun = weapon("railgun", "Tri-Tachyon", other)
    private val mauler = weapon("mauler", "Midline", vanilla, size = WeaponSize.MEDIUM)
    private val all = listOf(needler, vulcan, railgun, mauler)

    @BeforeEach
    fun setUp() {
        installSettings()
        RefitSettings.reload()
    }

    private fun ids(search: String) = WeaponState().run {
        currentSearch = search
        SelectionEngine.orderWeapons(all, this).map { it.weaponId }
    }

    @Test
    fun `typing in the search narrows the weapon list`() {
        assertEquals(listOf("light_needler", "vulcan", "railgun", "mauler"), ids(""))
        assertEquals(listOf("light_needler"), ids("needler"))
        assertEquals(listOf("light_needler", "railgun"), ids("\$tri"))
        assertEquals(listOf("railgun"), ids("@othermod"))
        assertEquals(listOf("light_needler", "mauler"), ids("-\$low -@othermod"))
        assertEquals(listOf("vulcan", "mauler"), ids("vulcan | mauler"))
        assertEquals(listOf("vulcan"), ids("#point_defense"))
    }

    @Test
    fun `similar weapons hide the reference and keep weapons like it`() {
        val state = WeaponState()
        state.similarityReference = needler
        state.similarWeapons.isEnabled = true
        val shown = SelectionEngine.orderWeapons(all, state).map { it.weaponId }
        assertEquals(false, "light_needler" in shown)
        assertEquals("railgun", shown.first())
        assertEquals(false, AdvancedWeaponRules.weaponIsSimilar(vulcan, needler))
    }

    @Test
    fun `hull-mod marks persist and blacklisted mods are hidden`() {
        val common = installSettings()
        HullModPreferences.reload()
        val mod = fake<HullModSpecAPI>("id" to "heavyarmor", "displayName" to "Heavy Armor", "tags" to emptySet<String>())
        HullModPreferences.toggleBlacklist("heavyarmor")
        HullModPreferences.toggleFavorite("fluxcoil")
        HullModPreferences.reload()
        assertEquals(setOf("heavyarmor"), HullModPreferences.blacklistIds)
        assertEquals(setOf("fluxcoil"), HullModPreferences.favoriteIds)
        assertEquals(true, common.isNotEmpty())
        val state = HullModState().apply { blacklistedIds = HullModPreferences.blacklistIds }
        assertEquals(false, SelectionEngine.accepts(mod, state))
        HullModPreferences.toggleBlacklist("heavyarmor")
        assertEquals(emptySet<String>(), HullModPreferences.blacklistIds)
    }
}
