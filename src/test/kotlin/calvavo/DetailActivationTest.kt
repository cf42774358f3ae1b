/*
 * Tests Alt-driven detail popups. DetailActivation.poll turns the Alt state and a press revision
 * into acquire or dismiss updates, and DetailTargetOwnership decides whether the hull view may
 * resolve a target. Escape handling is checked through DetailInputOwnership and CtrlState. Weapon
 * and wing snapshots are extracted from reflective fakes. DetailTargetOwnership,
 * DetailInputOwnership and CtrlState are called as shared objects, so a claim or visibility set in
 * one step still holds in later steps.
 */
package calvavo

import calvavo.DetailActivationMode.*
import com.fs.starfarer.api.combat.*
import com.fs.starfarer.api.input.BaseInputEvent
import com.fs.starfarer.api.input.InputEventType.KEY_DOWN
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.MissileSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.BaseLabel
import com.fs.starfarer.api.ui.BasePanel
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.lwjgl.input.Keyboard

class DetailActivationTest {
    /**
     * These are the expected updates, compared by equality with what poll returns; none leaves
     * every flag at its default.
     */
    private val none = DetailActivationUpdate()
    private val acquire = DetailActivationUpdate(acquireTarget = true)
    private val dismiss = DetailActivationUpdate(dismiss = true)

    /**
     * Puts a fake DerivedWeaponStatsAPI under "derivedStats", so it can be passed among weapon()'s
     * pairs and answers getDerivedStats.
     */
    private fun stats(vararg v: Pair<String, Any?>) = "derivedStats" to fake<WeaponAPI.DerivedWeaponStatsAPI>(*v)
    /**
     * Getters not listed in the pairs return false, 0, 0f or null, so each test sets only the
     * values it checks.
     */
    private fun weapon(vararg v: Pair<String, Any?>) = WeaponDetailExtractor.extract(fake<WeaponSpecAPI>(*v))
    /**
     * Maps label key to shown value within the first section with that title; first throws if no
     * section has it.
     */
    private fun WeaponDetailSnapshot.rows(title: String) = sections.first { it.titleKey == title }.rows.associate { it.labelKey to it.value }

    @Test
    fun `hold acquires on a held press and dismisses on release, toggle flips on each new press, disabled never acquires`() {
        // Created with revision 0, so a poll at revision 1 sees a new press. The first held poll
        // acquires, and the repeat at the same revision yields nothing.
        val hold = DetailActivation(HOLD_ALT, 0L)
        assertEquals(listOf(acquire, none), listOf(hold.poll(true, 1), hold.poll(true, 1)))
        // After shown(), a poll with Alt up (false) dismisses.
        hold.shown()
        assertEquals(dismiss, hold.poll(false, 1))
        hold.dismiss()
        // After dismiss(), revision 2 with Alt already up yields nothing: a press and release that
        // both fall between polls does not acquire in hold mode.
        assertEquals(none, hold.poll(false, 2)) // pressed and released between polls
        // Built without a revision and polled at the current CtrlState.altPressRevision, a held
        // Alt does not acquire, so a press already counted before construction is not taken.
        assertEquals(none, DetailActivation(HOLD_ALT).poll(true, CtrlState.altPressRevision))
        // In hold mode the hull may resolve id 101 only with Alt held. Once claimPicker(101) runs,
        // it may not resolve that id even with Alt held.
        assertTrue(DetailTargetOwnership.hullMayResolve(HOLD_ALT, true, 101))
        assertFalse(DetailTargetOwnership.hullMayResolve(HOLD_ALT, false, 101))
        DetailTargetOwnership.claimPicker(101)
        assertFalse(DetailTargetOwnership.hullMayResolve(HOLD_ALT, true, 101))
        val toggle = DetailActivation(TOGGLE_ALT, 0L)
        // Toggle mode acquires on a new revision even though Alt is up.
        assertEquals(acquire, toggle.poll(false, 1))
        toggle.shown()
        // While the revision stays 1, held or not, nothing changes; revision 2 counts as a new
        // press and dismisses the shown detail.
        assertEquals(listOf(none, none, dismiss), listOf(toggle.poll(true, 1), toggle.poll(false, 1), toggle.poll(true, 2)))
        assertTrue(DetailTargetOwnership.hullMayResolve(TOGGLE_ALT, false, 102))
        // Disabled mode never acquires, but a detail shown while in it is still dismissed on a new
        // press.
        val disabled = DetailActivation(DISABLED, 0L)
        assertEquals(none, disabled.poll(true, 1))
        disabled.shown()
        assertEquals(dismiss, disabled.poll(true, 2))
        assertFalse(DetailTargetOwnership.hullMayResolve(DISABLED, true, 103))
    }

    @Test
    fun `escape is consumed only while a detail is visible`() {
        // Builds a fresh Escape key-down event on each call, so consuming one leaves the others
        // untouched.
        fun esc() = BaseInputEvent.key(KEY_DOWN, Keyboard.KEY_ESCAPE, '\u0000')
        val events = listOf(esc().apply { consume() }, esc(), esc())
        // With no visible detail nothing is consumed. With one, only the first Escape not yet
        // consumed is taken, which is why the third event stays unconsumed.
        assertFalse(DetailInputOwnership.consumeEscape(events, false))
        assertTrue(DetailInputOwnership.consumeEscape(events, true))
        assertEquals(listOf(true, true, false), events.map { it.isConsumed })
        val owner = Any()
        // With a detail visible for owner, CtrlState.onEvents on Alt down then Escape consumes the
        // Escape and leaves neither Alt held nor any detail visible.
        DetailInputOwnership.setVisible(owner, true)
        val escape = esc()
        CtrlState.onEvents(listOf(BaseInputEvent.key(KEY_DOWN, Keyboard.KEY_LMENU, '\u0000'), escape))
        assertTrue(escape.isConsumed)
        assertFalse(CtrlState.altHeld || DetailInputOwnership.hasVisibleDetail())
        // Since no detail is visible any longer, a later Escape passes through unconsumed.
        val later = esc().also { CtrlState.onEvents(listOf(it)) }
        assertFalse(later.isConsumed)
    }

    @Test
    fun `weapon snapshot for a beam and a missile weapon has the right sections and values`() {
        // Worked number: dps 300 over ordnance cost 10 gives dpsPerOp 30. sustainedDps shows 0
        // because the stats fake returns 0f for it.
        val beam = weapon("beam" to true, "ordnancePointCost" to 10f, stats("dps" to 300f, "fluxPerSecond" to 200f))
        assertEquals(WeaponSemantics(WeaponDelivery.CONTINUOUS_BEAM, WeaponFiring.SINGLE, WeaponAmmo.UNLIMITED, WeaponFlux.PER_SECOND), beam.semantics)
        assertEquals(listOf("basic", "output", "flux", "firing", "ammo", "handling").map { "details.$it" }, beam.sections.map { it.titleKey })
        assertEquals(mapOf("details.dps" to "300", "details.dpsPerOp" to "30", "details.sustainedDps" to "0"), beam.rows("details.output"))
        // A MissileSpecAPI projectile gives MISSILE delivery, and usesAmmo with maxAmmo 20 gives
        // FINITE ammo. No flux per second is set, so the flux is ZERO_FLUX.
        val missile = weapon("projectileSpec" to fake<MissileSpecAPI>("launchSpeed" to 150f, "maxFlightTime" to 5f),
            "usesAmmo" to true, "maxAmmo" to 20, stats("damagePerShot" to 250f, "dps" to 100f))
        assertEquals(WeaponSemantics(WeaponDelivery.MISSILE, WeaponFiring.SINGLE, WeaponAmmo.FINITE, WeaponFlux.ZERO_FLUX), missile.semantics)
        assertEquals("details.missile", missile.sections.last().titleKey)
        assertEquals(listOf("150", "5"), missile.rows("details.missile").let { listOf(it["details.missileLaunchSpeed"], it["details.missileFlight"]) })
        // totalAmmoDamage is 20 rounds times 250 damage per shot, 5000.
        assertEquals("5000", missile.rows("details.ammo")["details.totalAmmoDamage"])
        // A zero-flux weapon's flux section holds only its mode row.
        assertEquals(setOf("details.fluxMode"), missile.rows("details.flux").keys)
    }

    @Test
    fun `the base table keeps the compared stats when the current-ship section has no rows`() {
        // An empty currentShip section is appended to a snapshot that sets only a max range of
        // 700.
        val snapshot = weapon("maxRange" to 700f).let { it.copy(sections = it.sections + WeaponDetailSection("details.currentShip", emptyList())) }
        val tip = BasePanel(400f, 800f, null).createUIElement(400f, 800f, false)
        WeaponDetailView.render(tip, snapshot, 400f)
        // single() requires exactly one nested panel, the table, among the tooltip's children.
        val table = (tip as BasePanel).childrenCopy.filterIsInstance<BasePanel>().single()
        assertTrue(I18n.text("details.range") + " / 700" in table.childrenCopy.map { (it as BaseLabel).text })
    }

    @Test
    fun `burst beams and magazines are classified with their own rows`() {
        // burstDamage 400 over burstFireDuration 2 gives burstDps 200.
        val burstBeam = weapon("beam" to true, "burstBeam" to true, "burstSize" to 1,
            stats("burstDamage" to 400f, "burstFireDuration" to 2f, "dps" to 100f, "fluxPerSecond" to 50f))
        assertEquals(WeaponSemantics(WeaponDelivery.BURST_BEAM, WeaponFiring.BURST, WeaponAmmo.UNLIMITED, WeaponFlux.PER_BURST), burstBeam.semantics)
        assertEquals("200", burstBeam.rows("details.output")["details.burstDps"])
        assertEquals("200", burstBeam.rows("details.flux")["details.fluxBurst"])
        // A projectile spec that is not a MissileSpecAPI gives PROJECTILE delivery. With
        // ammoPerSecond 0.5, ammoPeriod is 1 / 0.5 = 2 and reloadTime for reloadSize 3 is 3 / 0.5
        // = 6.
        val magazine = weapon("projectileSpec" to Any(), "burstSize" to 3, "interruptibleBurst" to true, "usesAmmo" to true,
            "maxAmmo" to 30, "ammoPerSecond" to 0.5f, "reloadSize" to 3f, stats("dps" to 100f, "fluxPerSecond" to 20f))
        assertEquals(WeaponSemantics(WeaponDelivery.PROJECTILE, WeaponFiring.INTERRUPTIBLE_BURST, WeaponAmmo.REGENERATING, WeaponFlux.PER_BURST), magazine.semantics)
        assertEquals(listOf("2", "6"), magazine.rows("details.ammo").let { listOf(it["details.ammoPeriod"], it["details.reloadTime"]) })
        assertTrue(magazine.sections.none { it.titleKey == "details.missile" })
        // usesAmmo with a maxAmmo of 0 is classed INVALID rather than FINITE.
        assertEquals(WeaponAmmo.INVALID, weapon("usesAmmo" to true, "maxAmmo" to 0).semantics.ammo)
    }

    @Test
    fun `wing snapshot compares the carrier's current stats to the base`() {
        // The refit multiplier 0.8 turns base refit 20 into 16 and rearm 11 into 8.80, both ratio
        // -0.2. The flat range bonus 500 turns 4000 into 4500, ratio 0.125 and change 500. OP 8 is
        // unchanged, ratio 0.
        val spec = fake<FighterWingSpecAPI>("opCost" to 8f, "refitTime" to 20f, "range" to 4000f)
        val stats = fake<MutableShipStatsAPI>("fighterRefitTimeMult" to MutableStat(1f).apply { modifyMult("c", 0.8f) },
            "fighterWingRange" to StatBonus().apply { modifyFlat("c", 500f) })
        val rows = WingDetailExtractor.extract(spec, fake<ShipAPI>("mutableStats" to stats)).comparisons
        assertEquals(listOf("wing.details.op", "wing.details.refitTime", "wing.details.rearmTime", "wing.details.range"), rows.map { it.labelKey })
        assertEquals(listOf("8" to "8", "16" to "20", "8.80" to "11", "4500" to "4000"), rows.map { it.current to it.base })
        // Ratios are rounded to three decimals before comparing, so float noise does not fail the
        // test.
        assertEquals(listOf(0f, -0.2f, -0.2f, 0.125f), rows.map { it.changeRatio!! }.map { Math.round(it * 1000) / 1000f })
        assertEquals(500f, rows.last().changeValue)
    }
}
