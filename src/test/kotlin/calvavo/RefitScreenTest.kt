/*
 * Drives the refit screen end to end in tests. A 1920×1080 root panel, a sector bound to it, a
 * Lasher ship and a refit panel are built as fields, fresh for each test under JUnit's default
 * per-method lifecycle. Before every test, open() installs settings, forces English, runs the
 * plugin's load hooks and opens the refit tab. Each test then adds a picker dialog or the refit
 * tab to the root panel and feeds it input through frames(), which walks the whole panel tree
 * every frame. Helpers find components by type or label, press at a component's position, type
 * into the search box and read a list's order back from each row's tooltip.
 */
package calvavo

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.CoreUITabId
import com.fs.starfarer.api.combat.WeaponAPI.WeaponSize
import com.fs.starfarer.api.combat.WeaponAPI.WeaponType
import com.fs.starfarer.api.input.BaseInputEvent
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.input.InputEventType
import com.fs.starfarer.api.ModSpecAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.HullModSpecAPI
import com.fs.starfarer.api.loading.WeaponSlotAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.combat.MutableShipStatsAPI
import com.fs.starfarer.api.combat.MutableStat
import com.fs.starfarer.api.combat.ShipHullSpecAPI
import com.fs.starfarer.api.combat.StatBonus
import com.fs.starfarer.api.ui.BaseButton
import com.fs.starfarer.api.ui.BaseLabel
import com.fs.starfarer.api.ui.BasePanel
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.combat.entities.Ship
import com.fs.starfarer.coreui.CoreUI
import com.fs.starfarer.coreui.refit.FighterPickerDialog
import com.fs.starfarer.coreui.refit.ModPickerDialogV3
import com.fs.starfarer.coreui.refit.PickerItem
import com.fs.starfarer.coreui.refit.PickerList
import com.fs.starfarer.coreui.refit.RefitPanel
import com.fs.starfarer.coreui.refit.RefitTab
import com.fs.starfarer.coreui.refit.UITable
import com.fs.starfarer.coreui.refit.WeaponPickerDialog
import host.HostSector
import host.HostSettings
import host.HostSpecs
import lunalib.lunaSettings.LunaSettings
import lunalib.lunaUI.elements.LunaElement
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.lwjgl.input.Keyboard
import java.lang.reflect.Proxy
import java.nio.file.Path
import java.util.EnumSet

/** The refit screen stand-ins with the mod loaded as the host example loads it. */
class RefitScreenTest {
    /**
     * This one specs table feeds the settings installed in open(), the hull-mod list of every
     * refit panel and every weapon and wing list passed to the pickers.
     */
    private val specs = HostSpecs(Path.of("stubs/host/specs.csv"))
    private val screen = BasePanel(1920f, 1080f, null)
    private val sector = HostSector(screen)
    /**
     * The hull has 1000 hitpoints and the stats carry a 10% hull bonus named "hardened". That
     * gives the "1100 / 1000 / +100" hitpoints label the detail page test expects: 1000 × 1.10 =
     * 1100, a change of +100.
     */
    private val ship = Ship(fake<ShipHullSpecAPI>("hullId" to "lasher", "hullName" to "Lasher", "hitpoints" to 1000f, "armorRating" to 200f),
        fake<MutableShipStatsAPI>("hullBonus" to StatBonus().apply { modifyPercent("hardened", 10f) }, "armorBonus" to StatBonus(),
            "fluxCapacity" to MutableStat(2000f), "fluxDissipation" to MutableStat(100f), "shieldUpkeepMult" to MutableStat(1f), "shieldArcBonus" to StatBonus()), listOf())
    /**
     * The hull-mod dialog tests build on this panel, and the detail page test reads its
     * shipDisplay.
     */
    private val refitPanel = RefitPanel(1500f, 1000f, ship, listOf(), CoreUI(specs.hullMods))

    /**
     * The order matters. The settings and sector are installed before the plugin's load hooks run.
     * The refit tab is opened on the sector before the RefitTab component is added. The closing
     * frames() lets the plugins see the new tab before any test acts.
     */
    @BeforeEach
    fun open() {
        Global.setSettings(HostSettings(specs))
        // Reset first and then load, so each test starts from the CSV defaults rather than values
        // an earlier test set.
        LunaSettings.reset()
        LunaSettings.load("calvavo", Path.of("data/config/LunaSettings.csv"))
        // The tests read English texts, whatever the system locale.
        LunaSettings.set("calvavo", "calvavo_language", "English")
        Global.setSector(sector)
        RefitPlugin().run { onApplicationLoad(); onGameLoad(false) }
        sector.openCoreTab(CoreUITabId.REFIT)
        screen.addComponent(RefitTab(1720f, 1000f, refitPanel))
        frames()
    }

    /**
     * LunaSettings is shared by all test classes, so the English forced in open() is set back to
     * Auto after each test.
     */
    @AfterEach
    fun restoreLanguage() = LunaSettings.set("calvavo", "calvavo_language", "Auto")

    /** Frames as the game runs them: [events] reach every panel's plugin, topmost first, then the plugins and the sector advance. */
    private fun frames(vararg events: InputEventAPI) = repeat(8) { frame ->
        val plugins = all(screen, BasePanel::class.java).mapNotNull { it.plugin }.reversed()
        // Events are delivered only on the first of the eight frames. The same whole list goes to
        // every plugin in order, so a focus click and the keys after it arrive together.
        if (frame == 0 && events.isNotEmpty()) plugins.forEach { it.processInput(events.toList()) }
        // Eight frames at 1/30 s give each plugin about 0.27 s of time to settle animations and
        // deferred layout before the test looks.
        plugins.forEach { it.advance(1f / 30f) }
        sector.advance(1f / 60f)
    }

    /**
     * Only a MOUSE_DOWN is sent; no MOUSE_UP follows it.
     */
    private fun press(x: Float, y: Float, button: Int = BaseInputEvent.LMB, shift: Boolean = false, ctrl: Boolean = false) =
        frames(BaseInputEvent(InputEventType.MOUSE_DOWN, button, '\u0000', x, y, ctrl, shift, false))

    /** Clicks the mod's button or row that shows [label] (a shortened label ends in "..."), at [across] of its width. */
    private fun click(root: UIComponentAPI, label: String, button: Int = BaseInputEvent.LMB, across: Float = 0.5f) {
        // A LunaElement panel whose trimmed paragraph text equals the label wins. Otherwise a
        // button matches by equal text or by a shortened prefix: a button showing "Kestrel Ar..."
        // matches "Kestrel Armory". If nothing matches, first() throws and the test fails.
        val target = all(root, BasePanel::class.java).mapNotNull { it.plugin as? LunaElement }.firstOrNull { it.paragraph?.text?.trim() == label }?.position
            ?: all(root, BaseButton::class.java).first { it.text == label || it.text.endsWith("...") && label.startsWith(it.text.removeSuffix("...")) }.position
        // The press lands at least 2 px inside the left edge. With width 100 and across 0.5 it
        // lands at x + 50; with width 0 it lands at x + 2.
        press(target.x + maxOf(2f, target.width * across), target.centerY, button)
    }

    /**
     * Depth-first and pre-order: the root comes before its descendants. Only BasePanel children
     * are descended into; any other component is a leaf.
     */
    private fun <T> all(root: UIComponentAPI, type: Class<T>): List<T> =
        listOfNotNull(root.takeIf(type::isInstance)?.let(type::cast)) +
            ((root as? BasePanel)?.childrenCopy.orEmpty().flatMap { all(it, type) })

    /** Clicks into the dialog's search box and goes to the end of its text, then types [keys] (a string, or a key code as Int). */
    private fun type(dialog: UIComponentAPI, vararg keys: Any) {
        // The dialog must hold exactly one search control, or single() throws.
        val search = all(dialog, BasePanel::class.java).single { it.plugin is calvavo.ui.SearchControl }
        // The click 4 px inside the search box's left edge gives it focus before any key arrives.
        val focus = BaseInputEvent.mouse(InputEventType.MOUSE_DOWN, BaseInputEvent.LMB, search.position.x + 4f, search.position.centerY)
        // KEY_END comes first, so typed text is appended to what the box already holds. A string
        // becomes one KEY_DOWN per character with key code 0, and an Int becomes one KEY_DOWN with
        // no character. For example, type(d, "ab") sends focus, END, 'a', 'b' in that order.
        frames(focus, *(listOf(Keyboard.KEY_END) + keys).flatMap { key ->
            (key as? String)?.map { BaseInputEvent.key(InputEventType.KEY_DOWN, 0, it) } ?: listOf(BaseInputEvent.key(InputEventType.KEY_DOWN, key as Int, '\u0000'))
        }.toTypedArray())
    }

    /**
     * Each row's id is read by reflection from the first declared field of its tooltip, which must
     * hold a weapon or wing spec. Any other value throws ClassCastException, so the helper relies
     * on the tooltip class's field order.
     */
    private fun order(list: PickerList) = list.items.map { item ->
        (item as PickerItem).tooltip.let { tip -> tip.javaClass.declaredFields[0].apply { isAccessible = true }.get(tip) }
            .let { (it as? com.fs.starfarer.api.loading.WeaponSpecAPI)?.weaponId ?: (it as com.fs.starfarer.api.loading.FighterWingSpecAPI).id }
    }

    @Test
    fun `the weapon picker shows the mod's list with search, favourites and the sort mode`() {
        // Large weapons are left out because the slot built below is medium.
        val fitting = specs.weapons.filter { it.size != WeaponSize.LARGE }
        val installed = fitting.single { it.weaponId == "kw_swarm" }
        // kw_swarm is passed as the weapon already in the slot.
        val dialog = WeaponPickerDialog(screen, fake<WeaponSlotAPI>("id" to "WS 001", "slotSize" to WeaponSize.MEDIUM, "weaponType" to WeaponType.UNIVERSAL), installed, fitting, 700f, 600f)
        screen.addComponent(dialog)
        frames()
        val list = all(dialog, PickerList::class.java).single()
        // With no sort, favourites or query, the list keeps the order of the specs file.
        assertEquals(fitting.map { it.weaponId }, order(list))
        // The sort header is found by its text for the NONE mode; clicking it offers the modes,
        // and the next click picks DPS.
        click(dialog, I18n.text("sort.header", "mode" to WeaponSortMode.NONE.displayName))
        click(dialog, WeaponSortMode.DPS.displayName)
        click(dialog, I18n.text("favorites.add"))
        // The minus and the $ sigil exclude entries whose $ field contains "midline". The expected
        // list holds what remains after the sort, the favourite mark and this exclusion.
        type(dialog, "-\$midline")
        assertEquals(listOf("kw_swarm", "vx_rail", "pulsebeam", "autocannon", "vx_arc", "lightgun"), order(list))
    }

    @Test
    fun `weapon search tags match by their aliases, and a quoted vanilla is the base game alone and the first @ suggestion`() {
        // The mod's name contains "Vanilla", so it tests that a quoted @"vanilla" does not match
        // it.
        val plus = fake<ModSpecAPI>("id" to "vplus", "name" to "Vanilla Plus")
        // Each small weapon is wrapped in a proxy that answers three methods with test values:
        // lightgun has the PD hint, dart uses ammo, and vx_arc comes from the mod above. Every
        // other call goes to the real spec.
        val small = specs.weapons.filter { it.size == WeaponSize.SMALL }.map { spec ->
            val values = mapOf("getAIHints" to if (spec.weaponId == "lightgun") EnumSet.of(WeaponAPI.AIHints.PD) else EnumSet.noneOf(WeaponAPI.AIHints::class.java),
                "usesAmmo" to (spec.weaponId == "dart"), "getSourceMod" to if (spec.weaponId == "vx_arc") plus else spec.sourceMod)
            // Java passes null args for methods without parameters, which orEmpty() turns into an
            // empty array for invoke.
            Proxy.newProxyInstance(WeaponSpecAPI::class.java.classLoader, arrayOf(WeaponSpecAPI::class.java)) { _, method, args ->
                if (method.name in values) values[method.name] else method.invoke(spec, *args.orEmpty())
            } as WeaponSpecAPI
        }
        val dialog = WeaponPickerDialog(screen, fake<WeaponSlotAPI>("id" to "WS 002", "slotSize" to WeaponSize.SMALL, "weaponType" to WeaponType.UNIVERSAL), null, small, 700f, 600f)
        screen.addComponent(dialog)
        frames()
        val list = all(dialog, PickerList::class.java).single()
        // "#pd" and "#ammo" are checked against the proxied hints. "@\"vanilla\"" keeps lightgun
        // and dart but not vx_arc, whose mod is named "Vanilla Plus".
        for ((query, kept) in listOf("#pd" to setOf("lightgun"), "#ammo" to setOf("dart"), "@\"vanilla\"" to setOf("lightgun", "dart"))) {
            type(dialog, query)
            assertEquals(kept, order(list).toSet(), query)
            // type() appends at the end of the text, so Escape clears one query before the next is
            // typed.
            type(dialog, Keyboard.KEY_ESCAPE)
        }
        // "@va" followed by Return accepts the first suggestion; it yields the same two weapons as
        // the quoted vanilla query.
        type(dialog, "@va")
        type(dialog, Keyboard.KEY_RETURN)
        assertEquals(setOf("lightgun", "dart"), order(list).toSet())
    }

    @Test
    fun `choosing a mod drops the design chosen before, and the range filter follows range settings changed while the game runs`() {
        val fitting = specs.weapons.filter { it.size != WeaponSize.LARGE }
        val dialog = WeaponPickerDialog(screen, fake<WeaponSlotAPI>("id" to "WS 003", "slotSize" to WeaponSize.MEDIUM, "weaponType" to WeaponType.UNIVERSAL), null, fitting, 700f, 600f)
        screen.addComponent(dialog)
        frames()
        val list = all(dialog, PickerList::class.java).single()
        // Choosing the Vortex Yards entry keeps only its two weapons.
        click(dialog, "Vortex Yards")
        assertEquals(listOf("vx_arc", "vx_rail"), order(list))
        // The right click on the expanded Kestrel Armory entry replaces the Vortex Yards choice
        // instead of adding to it, so only kw_swarm remains.
        click(dialog, "[-] Kestrel Armory", BaseInputEvent.RMB)
        assertEquals(listOf("kw_swarm"), order(list))
        click(dialog, I18n.text("source.all"))
        // Both range handles dragged down to the minimum, then a click right of them moves the upper one.
        fun range() = all(dialog, BasePanel::class.java).single { it.plugin is calvavo.ui.RangeControl }.position
        // The right-hand point is 1 px inside the right edge; the left-hand point is the left
        // edge. Both are at the vertical centre.
        fun mouse(type: InputEventType, right: Boolean) = range().let { BaseInputEvent.mouse(type, BaseInputEvent.LMB, if (right) it.x + it.width - 1f else it.x, it.centerY) }
        // A press at the right edge grabs the upper handle, and moving to the left edge drags it
        // to the minimum. No range then fits, so the list empties.
        frames(mouse(InputEventType.MOUSE_DOWN, true), mouse(InputEventType.MOUSE_MOVE, false), mouse(InputEventType.MOUSE_UP, false))
        assertEquals(emptyList<String>(), order(list))
        // A click at the right edge moves the upper handle back to the maximum, so every fitting
        // weapon returns.
        frames(mouse(InputEventType.MOUSE_DOWN, true), mouse(InputEventType.MOUSE_UP, true))
        assertEquals(fitting.size, order(list).size)
        // Frames run after setting the values so the already open dialog picks up the change.
        fun ranges(vararg values: Pair<String, Int>) {
            values.forEach { (key, value) -> LunaSettings.set("calvavo", "calvavo_weapon${key}Range", value) }
            frames()
        }
        try {
            // The lower handle rests at the minimum and follows it up to 1000, leaving only dart
            // and kw_swarm.
            ranges("Min" to 1000)
            assertEquals(listOf("dart", "kw_swarm"), order(list))
            // The upper bound stood at the maximum, so it stays unlimited as the maximum moves.
            ranges("Max" to 1200)
            ranges("Max" to 2400)
            assertEquals(listOf("dart", "kw_swarm"), order(list))
        } finally {
            LunaSettings.reset()
            LunaSettings.load("calvavo", Path.of("data/config/LunaSettings.csv"))
            RefitSettings.reload()
        }
    }

    @Test
    fun `the wing picker puts favourite wings first`() {
        // The first wing is passed as the one currently chosen.
        val dialog = FighterPickerDialog(screen, specs.wings[0], specs.wings, 700f, 600f)
        screen.addComponent(dialog)
        frames()
        val list = all(dialog, PickerList::class.java).single()
        val last = list.items.last().position
        // A shift press on the last row is the favourite gesture; the expected order is the list
        // after it.
        press(last.centerX, last.centerY, shift = true)
        assertEquals(listOf("kw_gnat_wing", "needle_wing", "hammer_wing"), order(list))
    }

    @Test
    fun `hull-mod rows take marks from modified clicks, and the search and list mode narrow and restore them`() {
        val dialog = ModPickerDialogV3(refitPanel, 1100f, 700f)
        screen.addComponent(dialog)
        frames()
        val table = all(dialog, UITable::class.java).single()
        fun ids() = table.rows.map { (it.data as HullModSpecAPI).id }
        // The overlay measured the rows before the first click; later clicks aim at those places.
        val places = table.rows.associate { (it.data as HullModSpecAPI).id to it.position.run { centerX to centerY } }
        for ((id, ctrl) in listOf("fluxcoils" to true, "vx_phasewall" to false)) press(places.getValue(id).first, places.getValue(id).second, shift = !ctrl, ctrl = ctrl)
        assertEquals(listOf("vx_phasewall", "armorplates", "targetcore"), ids())
        // The marks come back from the saved file.
        HullModPreferences.reload()
        assertEquals(setOf("fluxcoils") to setOf("vx_phasewall"), HullModPreferences.blacklistIds to HullModPreferences.favoriteIds)
        // "armor" keeps armorplates alone.
        type(dialog, "armor")
        assertEquals(listOf("armorplates"), ids())
        // Backspace to "ar" broadens the query, so a removed row comes back.
        type(dialog, Keyboard.KEY_BACK, Keyboard.KEY_BACK, Keyboard.KEY_BACK)
        assertEquals(listOf("armorplates", "targetcore"), ids())
        // Escape clears the query, bringing back the full marked list.
        type(dialog, Keyboard.KEY_ESCAPE)
        assertEquals(listOf("vx_phasewall", "armorplates", "targetcore"), ids())
        // The favourites-only mode shows the favourite alone; a second click returns to the normal list.
        click(dialog, I18n.text("hullmods.favoritesOnly"))
        assertEquals(listOf("vx_phasewall"), ids())
        click(dialog, I18n.text("hullmods.favoritesOnly"))
        assertEquals(listOf("vx_phasewall", "armorplates", "targetcore"), ids())
        // Ctrl+R after a query, the design view and a list mode: the sidebar shows the by-mod view again, and each tab answers its click.
        fun designTree() = all(dialog, BasePanel::class.java).any { (it.plugin as? LunaElement)?.paragraph?.text?.trim() == "[-] " + I18n.text("hullmods.vanillaDesigns") }
        type(dialog, "armor")
        click(dialog, I18n.text("hullmods.designSource"))
        click(dialog, I18n.text("hullmods.favoritesOnly"))
        // The ctrl argument comes before shift in this constructor, so this event is Ctrl+R.
        frames(BaseInputEvent(InputEventType.KEY_DOWN, Keyboard.KEY_R, 'r', 0f, 0f, true, false, false))
        assertEquals(false, designTree())
        assertEquals(listOf("vx_phasewall", "armorplates", "targetcore"), ids())
        click(dialog, I18n.text("hullmods.designSource"))
        assertEquals(true, designTree())
        // The same query typed again after the reset narrows the list again.
        type(dialog, "armor")
        assertEquals(listOf("armorplates"), ids())
    }

    /** Holds the detail key over [target]: the labels of the page that [inspector] shows. */
    private fun detailPage(target: UIComponentAPI, inspector: String): List<String> {
        // The pointer must rest over the target before the key goes down, so the key press is sent
        // in a later batch of frames.
        frames(BaseInputEvent.mouse(InputEventType.MOUSE_MOVE, 0, target.position.centerX, target.position.centerY))
        frames(BaseInputEvent.key(InputEventType.KEY_DOWN, Keyboard.KEY_LMENU, '\u0000'))
        // Only visible panels whose plugin class is nested inside the named inspector class count,
        // so another inspector's page is never read.
        val page = all(screen, BasePanel::class.java).filter { it.opacity > 0f && it.plugin?.javaClass?.name?.startsWith("calvavo.$inspector\$") == true }
            .flatMap { all(it, BaseLabel::class.java) }.map { it.text }
        // The key is released before returning, so the next call starts with it up.
        frames(BaseInputEvent.key(InputEventType.KEY_UP, Keyboard.KEY_LMENU, '\u0000'))
        return page
    }

    @Test
    fun `the detail key over the ship display or a picker row shows its page`() {
        assertEquals(true, detailPage(refitPanel.shipDisplay, "HullDetailInspector").let { "Lasher" in it && I18n.text("hull.details.hitpoints") + " / 1100 / 1000 / +100" in it })
        val weapons = WeaponPickerDialog(screen, fake<WeaponSlotAPI>("id" to "WS 004", "slotSize" to WeaponSize.MEDIUM, "weaponType" to WeaponType.UNIVERSAL), null, specs.weapons.filter { it.size != WeaponSize.LARGE }, 700f, 600f)
        val wings = FighterPickerDialog(screen, specs.wings[0], specs.wings, 700f, 600f)
        val pages = listOf(weapons to "WeaponDetailInspector", wings to "WingDetailInspector").map { (dialog, inspector) ->
            screen.addComponent(dialog)
            frames()
            // The second row is inspected, and each dialog is removed before the next one is
            // added, so only one picker is on screen at a time.
            detailPage(all(dialog, PickerList::class.java).single().items[1], inspector).also { screen.removeComponent(dialog) }
        }
        assertEquals(true, "Autocannon" in pages[0] && "Range / 800" in pages[0], pages[0].toString())
        assertEquals(true, "Hammer Wing" in pages[1] && I18n.text("wing.details.fighters") + " / 2" in pages[1], pages[1].toString())
    }

    @Test
    fun `with the toggle setting the ship page stays after the key is let go, and its close button hides it`() {
        // The toggle mode is set before the tab is rebuilt, so the new panel starts under it.
        LunaSettings.set("calvavo", "calvavo_weaponDetailMode", "TOGGLE_ALT")
        screen.removeComponent(all(screen, RefitTab::class.java).single())
        val panel = RefitPanel(1500f, 1000f, ship, listOf(), CoreUI(specs.hullMods))
        screen.addComponent(RefitTab(1720f, 1000f, panel))
        frames()
        // The page counts as shown while any visible panel has a plugin nested in
        // HullDetailInspector.
        fun pageShown() = all(screen, BasePanel::class.java).any { it.opacity > 0f && it.plugin?.javaClass?.name?.startsWith("calvavo.HullDetailInspector\$") == true }
        assertTrue("Lasher" in detailPage(panel.shipDisplay, "HullDetailInspector") && pageShown())
        // The game checks the button when it is clicked.
        all(screen, BaseButton::class.java).single { it.text == "X" }.isChecked = true
        frames()
        assertEquals(false, pageShown())
    }

    /**
     * Rounding to one decimal keeps tiny float differences from failing the layout comparisons.
     */
    private fun bounds(c: UIComponentAPI) = c.position.run { listOf(x, y, width, height).map { "%.1f".format(it) } }

    /**
     * The picker is added to the screen and run for eight frames before it is returned.
     */
    private fun weaponPicker() = WeaponPickerDialog(screen, fake<WeaponSlotAPI>("id" to "WS 001", "slotSize" to WeaponSize.MEDIUM, "weaponType" to WeaponType.UNIVERSAL),
        null, specs.weapons.filter { it.size != WeaponSize.LARGE }, 700f, 600f).also { screen.addComponent(it); frames() }

    /** The dialog's and list's bounds, the list's columns, and whether the search row lies above the list. */
    private fun layout(dialog: WeaponPickerDialog): List<Any> {
        val list = all(dialog, PickerList::class.java).single()
        val search = all(dialog, BasePanel::class.java).single { it.plugin is calvavo.ui.SearchControl }
        // Index 3 is true when the search row's bottom edge is at or above the list's top edge.
        return listOf(bounds(dialog), bounds(list), list.columns, search.position.y >= list.position.y + list.position.height)
    }

    @Test
    fun `a weapon picker keeps the layout of its settings across filter and two-column changes`() {
        val dialog = weaponPicker()
        val opened = layout(dialog)
        assertEquals(true, opened[3])
        // The empty query is checked last, after Escape, so the layout is also compared with no
        // filter at all.
        for (query in listOf("cannon", "-gun", "")) {
            type(dialog, Keyboard.KEY_ESCAPE)
            type(dialog, query)
            assertEquals(opened, layout(dialog), query)
        }
        // Two columns are switched on while the dialog is open. The dialog must then match a
        // freshly built picker with two columns.
        LunaSettings.set("calvavo", "calvavo_weaponTwoColumnDisplay", true)
        frames()
        val changed = layout(dialog)
        screen.removeComponent(dialog)
        frames()
        val fresh = weaponPicker()
        assertEquals(layout(fresh), changed)
        assertEquals(2, changed[2])
        screen.removeComponent(fresh)
        // The setting is switched off again, since LunaSettings outlives this test.
        LunaSettings.set("calvavo", "calvavo_weaponTwoColumnDisplay", false)
    }

    @Test
    fun `the hull-mod table, its header and the sidebar lie inside the dialog where the plan puts them`() {
        val dialog = ModPickerDialogV3(refitPanel, 1100f, 700f)
        screen.addComponent(dialog)
        frames()
        val table = all(dialog, UITable::class.java).single()
        // The sidebar is found by the exact class name of its plugin.
        val sidebar = all(dialog, BasePanel::class.java).single { it.plugin?.javaClass?.name == "calvavo.HullModSidebarBuilder\$Surface" }
        val d = dialog.position
        // Each part must lie within the dialog's bounds, allowing 0.1 px for rounding.
        for (part in listOf(table, table.header, sidebar)) part.position.run {
            assertTrue(x >= d.x - 0.1f && y >= d.y - 0.1f && x + width <= d.x + d.width + 0.1f && y + height <= d.y + d.height + 0.1f,
                "${part.javaClass.simpleName} ${bounds(part)} in ${bounds(dialog)}")
        }
        assertTrue(table.header.position.width <= table.position.width + 0.1f, "header ${bounds(table.header)} on table ${bounds(table)}")
        // The plan puts the sidebar at the outer inset from the dialog's left, and ends the table at the larger of that inset and the 10 px the stand-in's table left on the right.
        val inset = maxOf(1f, calvavo.ui.DialogViewportContext.resolve(dialog)!!.measure().metrics.padding)
        assertEquals(listOf(inset, maxOf(inset, 10f)).map { "%.1f".format(it) },
            listOf(sidebar.position.x - d.x, d.x + d.width - table.position.x - table.position.width).map { "%.1f".format(it) })
        // The table's top edge and the sidebar's top edge must line up.
        assertEquals("%.1f".format(table.position.y + table.position.height), "%.1f".format(sidebar.position.y + sidebar.position.height))
        screen.removeComponent(dialog)
    }
}
