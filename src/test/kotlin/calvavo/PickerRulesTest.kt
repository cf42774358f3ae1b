/*
 * Checks the weapon picker rules in SelectionEngine.orderWeapons: sort modes, favourites kept in
 * the sector's persistent data, range, source, design and point-defence filters, clearing, the
 * new-campaign reset, and similarity. Weapons are WeaponSpecAPI fakes with derived stats. setUp
 * installs fake settings and reloads RefitSettings before each test.
 */
package calvavo

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ModSpecAPI
import com.fs.starfarer.api.campaign.SectorAPI
import com.fs.starfarer.api.combat.DamageType
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.combat.WeaponAPI.AIHints
import com.fs.starfarer.api.combat.WeaponAPI.WeaponSize
import com.fs.starfarer.api.combat.WeaponAPI.WeaponType
import com.fs.starfarer.api.loading.WeaponSpecAPI
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class PickerRulesTest {
    /**
     * A null source mod marks the game's own weapons.
     */
    private val vanilla: ModSpecAPI? = null
    private val other = fake<ModSpecAPI>("id" to "othermod", "name" to "Other Mod")

    /**
     * pd adds the PD AI hint. dps serves as both dps and sustainedDps, hit as damage per shot, and
     * op as the ordnance cost. Every weapon is a ballistic kinetic.
     */
    private fun weapon(id: String, maker: String, mod: ModSpecAPI?, pd: Boolean = false, size: WeaponSize = WeaponSize.SMALL,
                       dps: Float = 100f, hit: Float = 50f, op: Float = 5f, range: Float = 600f) =
        fake<WeaponSpecAPI>(
            "weaponId" to id, "weaponName" to id.replace('_', ' '), "manufacturer" to maker, "sourceMod" to mod,
            "type" to WeaponType.BALLISTIC, "damageType" to DamageType.KINETIC, "size" to size,
            "getAIHints" to if (pd) setOf(AIHints.PD) else emptySet<AIHints>(), "tags" to emptySet<String>(),
            "maxRange" to range, "turnRate" to 20f, "ordnancePointCost" to op,
            "derivedStats" to fake<WeaponAPI.DerivedWeaponStatsAPI>("dps" to dps, "damagePerShot" to hit, "sustainedDps" to dps),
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

    @Test
    fun `each sort mode orders by its own value and none keeps the list`() {
        // Sorts run highest first. DPS: rapid 300, free 150, needler 100, heavy 50. DPH: heavy
        // 200, free 100, needler 50, rapid 20. DPS per OP: rapid 30, heavy 25, needler 20, free 0.
        // DPH per OP: heavy 100, needler 10, rapid 2, free 0.
        val rapid = weapon("rapid", "Midline", vanilla, dps = 300f, hit = 20f, op = 10f)
        val heavy = weapon("heavy", "Midline", vanilla, dps = 50f, hit = 200f, op = 2f)
        val free = weapon("free", "Midline", vanilla, dps = 150f, hit = 100f, op = 0f)
        val specs = listOf(needler, rapid, heavy, free)
        fun sorted(mode: WeaponSortMode) = SelectionEngine.orderWeapons(specs, WeaponState().apply { sortMode = mode }).map { it.weaponId }
        assertEquals(listOf("light_needler", "rapid", "heavy", "free"), sorted(WeaponSortMode.NONE))
        assertEquals(listOf("rapid", "free", "light_needler", "heavy"), sorted(WeaponSortMode.DPS))
        assertEquals(listOf("heavy", "free", "light_needler", "rapid"), sorted(WeaponSortMode.DPH))
        // A weapon without an OP cost scores 0 per OP rather than dividing by zero.
        assertEquals(listOf("rapid", "heavy", "light_needler", "free"), sorted(WeaponSortMode.DPS_PER_OP))
        assertEquals(listOf("heavy", "light_needler", "rapid", "free"), sorted(WeaponSortMode.DPH_PER_OP))
    }

    @Test
    fun `favourites stand first per slot, live in the sector's data, and reconcile hides removed weapons`() {
        // data stands for the sector's persistent data. The current sector is kept so it can be
        // restored at the end.
        val data = mutableMapOf<String, Any>()
        val sector = Global.getSector()
        installSettings(weapons = all)
        Global.setSector(fake<SectorAPI>("persistentData" to data))
        FavoriteWeapons.reconcile()
        // The slot key is size then type, so a favourite in SMALL:BALLISTIC is absent from
        // MEDIUM:BALLISTIC.
        FavoriteWeapons.setFavorite("SMALL:BALLISTIC", "railgun", true)
        assertEquals(setOf("railgun"), FavoriteWeapons.idsForSlot("SMALL:BALLISTIC"))
        assertEquals(emptySet<String>(), FavoriteWeapons.idsForSlot("MEDIUM:BALLISTIC"))
        val state = WeaponState().apply { favoriteWeaponIds = FavoriteWeapons.idsForSlot("SMALL:BALLISTIC"); sortMode = WeaponSortMode.DPS }
        // All four weapons have dps 100. The favourite railgun moves first, and the tied rest keep
        // their input order.
        assertEquals(listOf("railgun", "light_needler", "vulcan", "mauler"), SelectionEngine.orderWeapons(all, state).map { it.weaponId })
        // A loaded game is a new sector object over the same stored data.
        Global.setSector(fake<SectorAPI>("persistentData" to data))
        // The favourite is found again through the new sector object.
        assertEquals(true, FavoriteWeapons.isFavorite("SMALL:BALLISTIC", "railgun"))
        // Once railgun is gone from the settings' weapon list, reconcile drops it from the
        // favourites.
        installSettings(weapons = all.filter { it !== railgun })
        FavoriteWeapons.reconcile()
        assertEquals(emptySet<String>(), FavoriteWeapons.idsForSlot("SMALL:BALLISTIC"))
        // The sector and the favourites' cache are left as they were.
        Global.setSector(sector)
        // Reconciling against the original sector refreshes the favourites from its data.
        FavoriteWeapons.reconcile()
    }

    @Test
    fun `range bounds, mod source and the point-defence switch narrow the list, and clearing restores it`() {
        val near = weapon("near", "Midline", vanilla, range = 300f)
        val far = weapon("far", "Midline", vanilla, range = 5000f)
        // Each call builds a fresh WeaponState over the four weapons plus near (300) and far
        // (5000).
        fun ids(setup: WeaponState.() -> Unit) = SelectionEngine.orderWeapons(all + near + far, WeaponState().apply(setup)).map { it.weaponId }
        // Both bounds are inclusive: at 600 to 600 the four 600-range weapons stay, and near and
        // far are dropped.
        assertEquals(listOf("light_needler", "vulcan", "railgun", "mauler"), ids { lowerRange = 600f; upperRange = 600f })
        assertEquals(listOf("near"), ids { upperRange = 599f })
        // The slider's top end means no upper limit.
        assertEquals(listOf("far"), ids { lowerRange = 601f; upperRange = RefitSettings.weaponMaxRange.toFloat() })
        // Only railgun comes from othermod.
        assertEquals(listOf("railgun"), ids { selectedSourceModId = "othermod" })
        assertEquals(listOf("light_needler", "vulcan", "mauler", "near", "far"), ids { selectedSourceModId = "__calvavo_vanilla__" })
        // The game's own source with a design chosen keeps that design from every source.
        assertEquals(listOf("light_needler", "railgun"), ids { selectedSourceModId = "__calvavo_vanilla__"; selectedDesignType = "Tri-Tachyon" })
        // vulcan is the only PD weapon. Disabling non-PD weapons leaves just it, and disabling PD
        // weapons removes it.
        assertEquals(listOf("vulcan"), ids { nonpdWeapons.isEnabled = false })
        assertEquals(listOf("light_needler", "railgun", "mauler", "near", "far"), ids { pdWeapons.isEnabled = false })
        // Clearing restores every filter and keeps the sort mode.
        assertEquals(listOf("light_needler", "vulcan", "railgun", "mauler", "near", "far") to WeaponSortMode.DPS, WeaponState().run {
            // These filters alone would leave only railgun.
            lowerRange = 601f; selectedSourceModId = "othermod"; nonpdWeapons.isEnabled = false; sortMode = WeaponSortMode.DPS
            clearFilters()
            SelectionEngine.orderWeapons(all + near + far, this).map { it.weaponId } to sortMode
        })
        // A new game's reset drops the weapon kind chosen before.
        PickerIntegration.weaponState.weaponKind = WeaponType.ENERGY
        PickerIntegration.newCampaign()
        assertEquals(all.size, SelectionEngine.orderWeapons(all, PickerIntegration.weaponState).size)
    }

    @Test
    fun `similar weapons hide the reference and keep weapons like it`() {
        val state = WeaponState()
        // needler is the reference. The same maker, type and size as railgun fit railgun being
        // listed first, while vulcan is judged unlike it.
        state.similarityReference = needler
        state.similarWeapons.isEnabled = true
        val shown = SelectionEngine.orderWeapons(all, state).map { it.weaponId }
        assertEquals(false, "light_needler" in shown)
        assertEquals("railgun", shown.first())
        assertEquals(false, AdvancedWeaponRules.weaponIsSimilar(vulcan, needler))
    }
}
