// Part of the host example: the detail pages (ship, weapon, wing) under the detail key.
package host;

import com.fs.starfarer.api.campaign.CoreUITabId;
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.combat.*;
import com.fs.starfarer.api.input.BaseInputEvent;
import com.fs.starfarer.api.input.InputEventType;
import com.fs.starfarer.api.ui.*;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.coreui.CoreUI;
import com.fs.starfarer.coreui.refit.*;
import lunalib.lunaSettings.LunaSettings;
import org.lwjgl.input.Keyboard;

import java.lang.reflect.Proxy;
import java.util.*;

class DetailScene {
    static void run(HostSector sector, BasePanel screen, HostSpecs specs) throws Exception {
        Map<String, Object> engine = Map.of("getMaxSpeed", 60f, "getAcceleration", 30f, "getDeceleration", 25f, "getMaxTurnRate", 12f, "getTurnAcceleration", 8f);
        Map<String, Object> hull = new HashMap<>(Map.of("getHullId", "host_cruiser", "getHullName", "Host Cruiser", "getHullSize", ShipAPI.HullSize.CRUISER,
                "getDesignation", "Line Cruiser", "getManufacturer", "Midline", "getHitpoints", 8000f, "getArmorRating", 900f, "getFluxCapacity", 10000f, "getFluxDissipation", 600f));
        hull.putAll(Map.of("getMinCrew", 150f, "getMaxCrew", 300f, "getCargo", 400f, "getFuel", 300f, "getFuelPerLY", 4f, "getSuppliesPerMonth", 20f,
                "getEngineSpec", proxy(ShipHullSpecAPI.EngineSpecAPI.class, engine),
                "getShieldSpec", proxy(ShipHullSpecAPI.ShieldSpecAPI.class, Map.of("getArc", 270f, "getFluxPerDamageAbsorbed", 1f, "getUpkeepCost", 0.4f))));
        // Each stat starts from the hull's value of the same name (multipliers from 1); the two fitted hull mods then modify them.
        Map<String, Object> stats = new HashMap<>();
        MutableShipStatsAPI mutable = (MutableShipStatsAPI) Proxy.newProxyInstance(DetailScene.class.getClassLoader(), new Class<?>[]{MutableShipStatsAPI.class},
                (p, m, a) -> stats.computeIfAbsent(m.getName(), n -> m.getReturnType() == StatBonus.class ? new StatBonus()
                        : new MutableStat((Float) hull.getOrDefault(n, engine.getOrDefault(n, 1f)))));
        mutable.getArmorBonus().modifyFlat("armorplates", 150f);
        mutable.getHullBonus().modifyPercent("armorplates", 10f);
        mutable.getMaxSpeed().modifyFlat("armorplates", -5f);
        mutable.getFluxCapacity().modifyPercent("fluxcoils", 20f);
        mutable.getFluxDissipation().modifyFlat("fluxcoils", 60f);
        mutable.getShieldUpkeepMult().modifyPercent("fluxcoils", -25f);
        ShipAPI ship = new Ship(proxy(ShipHullSpecAPI.class, hull), mutable, List.of());

        sector.openCoreTab(CoreUITabId.REFIT);
        RefitPanel refitPanel = new RefitPanel(1500f, 1000f, ship, List.of(), new CoreUI(specs.hullMods));
        RefitTab tab = new RefitTab(1720f, 1000f, refitPanel);
        screen.addComponent(tab).inTL(100f, 40f);
        frames(sector, screen, 3);
        System.out.println("Ship detail (Alt over the ship display; hull mods armorplates, fluxcoils): " + altOver(sector, screen, tab, refitPanel.getShipDisplay(), "HullDetailInspector"));
        screen.removeComponent(tab);

        WeaponPickerDialog weapons = new WeaponPickerDialog(screen, new HostExample.Slot("WS 001", WeaponAPI.WeaponSize.MEDIUM, WeaponAPI.WeaponType.UNIVERSAL), null,
                specs.weapons.stream().filter(s -> s.getSize() != WeaponAPI.WeaponSize.LARGE).toList(), 700f, 600f);
        FighterPickerDialog wings = new FighterPickerDialog(screen, specs.wings.get(0), specs.wings, 700f, 600f);
        for (PickerDialog<?> dialog : List.of(weapons, wings)) {
            screen.addComponent(dialog).inTL(610f, 240f);
            frames(sector, screen, 3);
            UIComponentAPI row = HostExample.first(dialog, PickerList.class).getItems().get(2);
            String inspector = dialog == weapons ? "WeaponDetailInspector" : "WingDetailInspector";
            System.out.println(inspector + " (Alt over the 3rd row): " + altOver(sector, screen, dialog, row, inspector));
            LunaSettings.set("calvavo", "calvavo_weaponDetailMode", "DISABLED");
            System.out.println(inspector + " with the mode DISABLED: " + altOver(sector, screen, dialog, row, inspector));
            LunaSettings.set("calvavo", "calvavo_weaponDetailMode", "HOLD_ALT");
            screen.removeComponent(dialog);
        }

        // A carrier whose bay holds a Needle Wing: the player picks the bay, which glows, and the wing picker opens from the refit panel.
        ShipAPI carrier = new Ship(proxy(ShipHullSpecAPI.class, hull), mutable, List.of(), proxy(ShipVariantAPI.class, Map.of("getWings", List.of("needle_wing"))),
                proxy(FleetMemberAPI.class, Map.of()));
        RefitPanel carrierPanel = new RefitPanel(1500f, 1000f, carrier, List.of(specs.wings.get(0)), new CoreUI(specs.hullMods));
        RefitTab carrierTab = new RefitTab(1720f, 1000f, carrierPanel);
        screen.addComponent(carrierTab).inTL(100f, 40f);
        HostExample.first(carrierPanel, WingUIPickerField.Bay.class).getGlowFader().fadeIn();
        FighterPickerDialog fromBay = new FighterPickerDialog(carrierPanel, null, specs.wings, 700f, 600f);
        screen.addComponent(fromBay).inTL(610f, 240f);
        frames(sector, screen, 3);
        UIComponentAPI needle = HostExample.first(fromBay, PickerList.class).getItems().get(0);
        System.out.println("WingDetailInspector from the carrier's lit bay (Alt over its Needle Wing): " + altOver(sector, screen, fromBay, needle, "WingDetailInspector"));
        screen.removeComponent(fromBay);
        screen.removeComponent(carrierTab);

        sector.closeCoreTab();
    }

    /** Mouse over target, Alt held a few frames: the labels of root's inspector page, if shown. */
    private static String altOver(HostSector sector, BasePanel screen, BasePanel root, UIComponentAPI target, String inspector) {
        PositionAPI p = target.getPosition();
        frames(sector, screen, 1, BaseInputEvent.mouse(InputEventType.MOUSE_MOVE, 0, p.getX() + p.getWidth() / 2f, p.getY() + p.getHeight() / 2f));
        frames(sector, screen, 4, BaseInputEvent.key(InputEventType.KEY_DOWN, Keyboard.KEY_LMENU, '\0'));
        List<String> labels = new ArrayList<>();
        labels(root, inspector, false, labels);
        frames(sector, screen, 2, BaseInputEvent.key(InputEventType.KEY_UP, Keyboard.KEY_LMENU, '\0'));
        return labels.isEmpty() ? "nothing shown" : String.join(" | ", labels);
    }

    /** Frames as the game runs them: events (first frame) to the panels' plugins, topmost first, then all advance. */
    static void frames(HostSector sector, BasePanel screen, int count, BaseInputEvent... events) {
        for (int i = 0; i < count; i++) {
            List<CustomUIPanelPlugin> plugins = new ArrayList<>();
            plugins(screen, plugins);
            for (CustomUIPanelPlugin plugin : plugins) if (i == 0 && events.length > 0) plugin.processInput(new ArrayList<>(List.of(events)));
            for (CustomUIPanelPlugin plugin : plugins) plugin.advance(1f / 60f);
            sector.advance(1f / 60f);
        }
    }

    private static void plugins(BasePanel root, List<CustomUIPanelPlugin> out) {
        List<UIComponentAPI> children = root.getChildrenCopy();
        Collections.reverse(children);
        for (UIComponentAPI child : children) {
            if (!(child instanceof BasePanel panel)) continue;
            plugins(panel, out);
            if (panel.getPlugin() != null) out.add(panel.getPlugin());
        }
    }

    private static void labels(BasePanel root, String inspector, boolean inside, List<String> out) {
        for (UIComponentAPI child : root.getChildrenCopy()) {
            if (inside && child instanceof BaseLabel label && !label.getText().isBlank()) out.add(label.getText());
            if (child instanceof BasePanel panel) labels(panel, inspector, inside || panel.getOpacity() > 0f && panel.getPlugin() != null
                    && panel.getPlugin().getClass().getName().startsWith("calvavo." + inspector + "$"), out);
        }
    }

    /** An API interface answering from values; anything else is null, false, zero or empty. */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Map<String, Object> values) {
        return (T) Proxy.newProxyInstance(DetailScene.class.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> switch (m.getName()) {
            case "equals" -> p == a[0];
            case "hashCode" -> System.identityHashCode(p);
            case "toString" -> type.getSimpleName();
            default -> values.containsKey(m.getName()) ? values.get(m.getName()) : m.getReturnType() == boolean.class ? false : m.getReturnType() == float.class ? 0f
                    : m.getReturnType() == Set.class ? Set.of() : null;
        });
    }
}
