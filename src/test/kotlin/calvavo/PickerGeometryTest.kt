package calvavo

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.CoreUITabId
import com.fs.starfarer.api.combat.WeaponAPI.WeaponSize
import com.fs.starfarer.api.combat.WeaponAPI.WeaponType
import com.fs.starfarer.api.loading.WeaponSlotAPI
import com.fs.starfarer.api.ui.BasePanel
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.coreui.CoreUI
import com.fs.starfarer.coreui.refit.ModPickerDialogV3
import com.fs.starfarer.coreui.refit.PickerList
import com.fs.starfarer.coreui.refit.RefitPanel
import com.fs.starfarer.coreui.refit.RefitTab
import com.fs.starfarer.coreui.refit.UITable
import com.fs.starfarer.coreui.refit.WeaponPickerDialog
import host.HostSector
import host.HostSettings
import host.HostSpecs
import lunalib.lunaSettings.LunaSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.nio.file.Path

/** Where the pickers' parts lie, opened on the refit screen stand-ins as in RefitScreenTest. */
class PickerGeometryTest {
    private val specs = HostSpecs(Path.of("stubs/host/specs.csv"))
    private val screen = BasePanel(1920f, 1080f, null)
    private val sector = HostSector(screen)
    private val refitPanel = RefitPanel(1500f, 1000f, null, listOf(), CoreUI(specs.hullMods))

    @BeforeEach
    fun open() {
        Global.setSettings(HostSettings(specs))
        LunaSettings.reset()
        LunaSettings.load("calvavo", Path.of("data/config/LunaSettings.csv"))
        Global.setSector(sector)
        RefitPlugin().run { onApplicationLoad(); onGameLoad(false) }
        sector.openCoreTab(CoreUITabId.REFIT)
        screen.addComponent(RefitTab(1720f, 1000f, refitPanel))
        frames()
    }

    private fun frames() = repeat(4) { sector.advance(1f / 60f) }

    private fun <T> all(root: UIComponentAPI, type: Class<T>): List<T> =
        listOfNotNull(root.takeIf(type::isInstance)?.let(type::cast)) +
            ((root as? BasePanel)?.childrenCopy.orEmpty().flatMap { all(it, type) })

    private fun bounds(c: UIComponentAPI) = c.position.run { listOf(x, y, width, height).map { "%.1f".format(it) } }

    private fun weaponPicker() = WeaponPickerDialog(screen, fake<WeaponSlotAPI>("id" to "WS 001", "slotSize" to WeaponSize.MEDIUM, "weaponType" to WeaponType.UNIVERSAL),
        null, specs.weapons.filter { it.size != WeaponSize.LARGE }, 700f, 600f).also { screen.addComponent(it); frames() }

    /** The dialog's and list's bounds, the list's columns, and whether the search row lies above the list. */
    private fun layout(dialog: WeaponPickerDialog): List<Any> {
        val list = all(dialog, PickerList::class.java).single()
        val search = all(dialog, BasePanel::class.java).single { it.plugin is calvavo.ui.SearchControl }
        return listOf(bounds(dialog), bounds(list), list.columns, search.position.y >= list.position.y + list.position.height)
    }

    @Test
    fun `a weapon picker keeps the layout of its settings across filter and two-column changes`() {
        val dialog = weaponPicker()
        val opened = layout(dialog)
        assertEquals(true, opened[3])
        for (query in listOf("cannon", "-gun", "")) {
            PickerIntegration.weaponState.currentSearch = query
            NativePicker.requestFiltersChanged(dialog)
            frames()
            assertEquals(opened, layout(dialog), query)
        }
        LunaSettings.set("calvavo", "calvavo_weaponTwoColumnDisplay", true)
        frames()
        val changed = layout(dialog)
        screen.removeComponent(dialog)
        frames()
        val fresh = weaponPicker()
        assertEquals(layout(fresh), changed)
        assertEquals(2, changed[2])
        screen.removeComponent(fresh)
        LunaSettings.set("calvavo", "calvavo_weaponTwoColumnDisplay", false)
    }

    @Test
    fun `the hull-mod table, its header and the sidebar lie inside the dialog`() {
        val dialog = ModPickerDialogV3(refitPanel, 1100f, 700f)
        screen.addComponent(dialog)
        frames()
        val table = all(dialog, UITable::class.java).single()
        val sidebar = all(dialog, BasePanel::class.java).single { it.plugin?.javaClass?.name == "calvavo.HullModSidebarBuilder\$Surface" }
        val d = dialog.position
        for (part in listOf(table, table.header, sidebar)) part.position.run {
            assertTrue(x >= d.x - 0.1f && y >= d.y - 0.1f && x + width <= d.x + d.width + 0.1f && y + height <= d.y + d.height + 0.1f,
                "${part.javaClass.simpleName} ${bounds(part)} in ${bounds(dialog)}")
        }
        assertTrue(table.header.position.width <= table.position.width + 0.1f, "header ${bounds(table.header)} on table ${bounds(table)}")
        assertEquals("%.1f".format(table.position.y + table.position.height), "%.1f".format(sidebar.position.y + sidebar.position.height))
        screen.removeComponent(dialog)
    }
}
