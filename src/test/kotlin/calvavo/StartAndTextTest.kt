/*
 * Covers two paths. First, the plugin class named in mod_info.json must register one every-frame
 * observer that reads the screen panel only while the refit tab is open. Second, the hull detail
 * extractor must compare a ship's current stats with its hull spec, including which rows it drops
 * and how it shows a change.
 */
package calvavo

import com.fs.starfarer.api.EveryFrameScript
import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.CampaignUIAPI
import com.fs.starfarer.api.campaign.CoreUITabId
import com.fs.starfarer.api.campaign.SectorAPI
import com.fs.starfarer.api.campaign.listeners.CoreUITabListener
import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI
import com.fs.starfarer.api.combat.MutableShipStatsAPI
import com.fs.starfarer.api.combat.MutableStat
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.ShipHullSpecAPI
import com.fs.starfarer.api.combat.StatBonus
import com.fs.starfarer.api.ui.BasePanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StartAndTextTest {
    /**
     * Every getScreenPanel call returns a new panel and adds one to screenReads; the test uses the
     * count to see when the observer touches the screen.
     */
    class Ui(var tab: CoreUITabId?) : CampaignUIAPI by fake<CampaignUIAPI>() {
        var screenReads = 0
        override fun getCurrentCoreTab() = tab
        fun getScreenPanel() = BasePanel(1920f, 1080f, null).also { screenReads++ }
    }

    @Test
    fun `the plugin starts and drives the refit loop while the refit tab is open`() {
        installSettings()
        val scripts = mutableListOf<EveryFrameScript>()
        val listeners = mutableListOf<Any>()
        val ui = Ui(null)
        // The sector records each transient script and each listener that the plugin adds, so the
        // test can check what registration happened.
        Global.setSector(fake<SectorAPI>(
            "addTransientScript" to null, "campaignUI" to ui, "persistentData" to mutableMapOf<String, Any>(),
            "listenerManager" to fake<ListenerManagerAPI>("addListener" to null),
        ).let { sector ->
            object : SectorAPI by sector {
                override fun addTransientScript(script: EveryFrameScript) { scripts += script }
                override fun getListenerManager() = object : ListenerManagerAPI {
                    override fun addListener(listener: Any, isTransient: Boolean) { listeners += listener }
                }
            }
        })
        // The plugin class is taken from the manifest, so the test fails if mod_info.json names a
        // missing class or one that is not a RefitPlugin.
        val plugin = Class.forName(org.json.JSONObject(java.io.File("mod_info.json").readText()).getString("modPlugin"))
            .getDeclaredConstructor().newInstance() as RefitPlugin
        plugin.onApplicationLoad()
        plugin.onGameLoad(false)
        // Exactly one script must be added, and that same object must be the only listener.
        val observer = scripts.single()
        assertEquals(listOf<Any>(observer), listeners)
        // With no core tab open, advancing must not read the screen.
        observer.advance(0.016f)
        assertEquals(0, ui.screenReads)
        // The tab is set to REFIT and the observer is told it is about to open; the next advance
        // reads the screen exactly once.
        ui.tab = CoreUITabId.REFIT
        (observer as CoreUITabListener).reportAboutToOpenCoreTab(CoreUITabId.REFIT, null)
        observer.advance(0.016f)
        assertEquals(1, ui.screenReads)
        // After switching to the fleet tab, two more advances leave the count at 1.
        ui.tab = CoreUITabId.FLEET
        observer.advance(0.016f)
        observer.advance(0.016f)
        assertEquals(1, ui.screenReads)
        assertEquals(true, CampaignRefitLifecycle.isActive(null, hasSavedOptions = true))
        assertEquals(false, CampaignRefitLifecycle.isActive(null, hasSavedOptions = false))
    }

    @Test
    fun `the ship page compares current stats with the hull`() {
        installSettings()
        // Flux dissipation is -1 on the hull, and the test expects no dissipation row on the page.
        val hull = fake<ShipHullSpecAPI>("hullId" to "lasher", "hullName" to "Lasher", "hitpoints" to 1000f, "armorRating" to 200f,
            "fluxCapacity" to 2000f, "fluxDissipation" to -1f,
            "shieldSpec" to fake<ShipHullSpecAPI.ShieldSpecAPI>("upkeepCost" to 0.4f, "arc" to 90f))
        val hullBonus = StatBonus().apply { modifyPercent("hardened", 10f) }
        val stats = fake<MutableShipStatsAPI>("hullBonus" to hullBonus, "armorBonus" to StatBonus(),
            "fluxCapacity" to MutableStat(2000f).apply { modifyFlat("caps", 500f) }, "fluxDissipation" to MutableStat(100f),
            "shieldUpkeepMult" to MutableStat(1f).apply { modifyMult("efficient", 0.5f) }, "shieldArcBonus" to StatBonus())
        val page = HullDetailExtractor.extract(fake<ShipAPI>("hullSpec" to hull, "mutableStats" to stats))
        assertEquals("Lasher", page.title)
        val rows = page.sections.flatMap { it.rows }.associateBy { it.labelKey }
        // Armor has no modifiers, so its change must be absent or zero.
        assertEquals(null, rows.getValue("hull.details.armor").changeValue?.takeIf { it != 0f })
        // The capacity of 2000 plus the flat 500 gives 2500, a change of 500.
        assertEquals(500f, rows.getValue("hull.details.fluxCapacity").changeValue)
        assertEquals(false, "hull.details.fluxDissipation" in rows)
        val upkeep = rows.getValue("hull.details.shieldUpkeep")
        // An upkeep multiplier of 1 × 0.5 gives a ratio change of -0.5, shown as a percent, where
        // lower counts as better.
        assertEquals(-0.5f, upkeep.changeRatio!!, 1e-4f)
        assertEquals(ChangeDisplay.PERCENT to BenefitDirection.LOWER, upkeep.display to upkeep.benefit)
    }
}
