// The host example: plays the game's part around the mod. It loads the mod from mod_info.json as the game would, opens the refit tab,
// then a weapon picker, a wing picker and the hull-mod picker, runs a few frames each and prints what the mod changed in the UI tree.
package host;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.GameState;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.WeaponAPI;
import calvavo.FavoriteWeapons;
import calvavo.ui.PickerOverlay;
import com.fs.starfarer.api.input.BaseInputEvent;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.input.InputEventType;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.ui.BasePanel;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.api.campaign.CoreUITabId;
import com.fs.starfarer.coreui.CoreUI;
import com.fs.starfarer.coreui.refit.FighterPickerDialog;
import com.fs.starfarer.coreui.refit.PickerDialog;
import com.fs.starfarer.coreui.refit.PickerItem;
import com.fs.starfarer.coreui.refit.PickerList;
import com.fs.starfarer.coreui.refit.RefitPanel;
import com.fs.starfarer.coreui.refit.RefitTab;
import com.fs.starfarer.coreui.refit.UITable;
import com.fs.starfarer.coreui.refit.WeaponPickerDialog;
import lunalib.lunaSettings.LunaSettings;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONObject;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HostExample {
    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        HostSpecs specs = new HostSpecs(Path.of("stubs/host/specs.csv"));
        HostSettings settings = new HostSettings(specs);
        Global.setSettings(settings);
        // LunaLib reads every mod's settings file when the game starts.
        LunaSettings.load("calvavo", new StringReader(settings.loadText("data/config/LunaSettings.csv", "calvavo")));

        JSONObject modInfo = new JSONObject(settings.loadText("mod_info.json", "calvavo"));
        BaseModPlugin plugin = (BaseModPlugin) Class.forName(modInfo.getString("modPlugin")).getDeclaredConstructor().newInstance();
        System.out.println("Loaded " + modInfo.getString("id") + " " + modInfo.getString("version") + ": " + plugin.getClass().getName());
        plugin.onApplicationLoad();

        BasePanel screen = new BasePanel(1920f, 1080f, null);
        HostSector sector = new HostSector(screen);
        Global.setSector(sector);
        Global.setCurrentState(GameState.CAMPAIGN);
        plugin.onGameLoad(false);

        sector.openCoreTab(CoreUITabId.REFIT);
        RefitPanel refitPanel = new RefitPanel(1500f, 1000f, null, List.of(), new CoreUI(specs.hullMods));
        RefitTab tab = new RefitTab(1720f, 1000f, refitPanel);
        screen.addComponent(tab).inTL(100f, 40f);
        frames(sector, 3);
        System.out.println("Refit tab: mod panels " + modPanels(tab));

        // A medium universal slot holding an autocannon: the picker offers every weapon that fits.
        List<WeaponSpecAPI> fitting = new ArrayList<>();
        for (WeaponSpecAPI spec : specs.weapons) if (spec.getSize().ordinal() <= WeaponAPI.WeaponSize.MEDIUM.ordinal()) fitting.add(spec);
        WeaponSpecAPI current = fitting.stream().filter(s -> s.getWeaponId().equals("autocannon")).findFirst().orElse(null);
        WeaponPickerDialog weapons = new WeaponPickerDialog(screen, new Slot("WS 001", WeaponAPI.WeaponSize.MEDIUM, WeaponAPI.WeaponType.UNIVERSAL),
                current, fitting, 700f, 600f);
        weapons.setStock(specs.stock);
        showPicker(sector, screen, "Weapon picker", weapons);

        FighterWingSpecAPI bay = specs.wings.get(0);
        FighterPickerDialog wings = new FighterPickerDialog(screen, bay, specs.wings, 700f, 600f);
        wings.setStock(specs.stock);
        showPicker(sector, screen, "Wing picker", wings);

        HullModScene.run(sector, screen, refitPanel, settings, plugin);
        sector.closeCoreTab();
        frames(sector, 2);
        DetailScene.run(sector, screen, specs);
    }

    private static void showPicker(HostSector sector, BasePanel screen, String name, PickerDialog<?> dialog) throws Exception {
        PickerList list = first(dialog, PickerList.class);
        System.out.println(name + ", native order: " + order(list) + " at " + bounds(dialog));
        screen.addComponent(dialog).inTL(610f, 240f);
        frames(sector, 5);
        System.out.println(name + ", order after the mod: " + order(list) + " in " + list.getColumns() + " column(s), dialog " + bounds(dialog) + ", list " + bounds(list));
        System.out.println(name + ": mod panels " + modPanels(dialog));
        if (dialog instanceof WeaponPickerDialog) SortScene.run(sector, dialog, list);
        if (dialog instanceof FighterPickerDialog) {
            // Shift-click on the last wing marks it favourite and moves it to the top; a second one there takes the mark back.
            for (int i = 0; i < 2; i++) {
                PositionAPI p = list.getItems().get(i == 0 ? list.getItems().size() - 1 : 0).getPosition();
                InputEventAPI click = new BaseInputEvent(InputEventType.MOUSE_DOWN, BaseInputEvent.LMB, '\0', p.getCenterX(), p.getCenterY(), false, true, false);
                for (BasePanel overlay : SearchScene.panels(dialog, PickerOverlay.class)) overlay.getPlugin().processInput(List.of(click));
                SearchScene.frames(sector, dialog);
                System.out.println(name + ", favourites " + FavoriteWeapons.INSTANCE.wingIds() + ": " + order(list));
            }
            SortScene.type(sector, dialog, "$midline");
            System.out.println(name + ", search \"$midline\" (the fighters' maker): " + order(list));
            SortScene.type(sector, dialog, "");
        }
        if (dialog instanceof WeaponPickerDialog) SearchScene.run(sector, dialog, list);
        screen.removeComponent(dialog);
        frames(sector, 2);
    }

    private static void frames(HostSector sector, int count) {
        for (int i = 0; i < count; i++) sector.advance(1f / 60f);
    }

    /** The specs of the list's items, in list order, read from each item's tooltip. */
    static List<Object> order(PickerList list) throws ReflectiveOperationException {
        List<Object> specs = new ArrayList<>();
        for (UIComponentAPI item : list.getItems()) {
            Object tooltip = ((PickerItem) item).getTooltip();
            Field field = tooltip.getClass().getDeclaredFields()[0];
            field.setAccessible(true);
            specs.add(field.get(tooltip));
        }
        return specs;
    }

    static List<Object> rows(UITable table) {
        List<Object> data = new ArrayList<>();
        for (UITable.Row row : table.getRows()) data.add(row.getData());
        return data;
    }

    /** Panels under root whose plugin is not the game's, counted by plugin class. */
    private static Map<String, Integer> modPanels(BasePanel root) {
        Map<String, Integer> counts = new TreeMap<>();
        for (UIComponentAPI child : root.getChildrenCopy()) {
            if (!(child instanceof BasePanel)) continue;
            BasePanel panel = (BasePanel) child;
            if (panel.getPlugin() != null) counts.merge(panel.getPlugin().getClass().getName(), 1, Integer::sum);
            modPanels(panel).forEach((k, v) -> counts.merge(k, v, Integer::sum));
        }
        return counts;
    }

    static <T> T first(BasePanel root, Class<T> type) {
        for (UIComponentAPI child : root.getChildrenCopy()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof BasePanel) {
                T found = first((BasePanel) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String bounds(UIComponentAPI c) {
        PositionAPI p = c.getPosition();
        return String.format("(%.1f,%.1f) %.1fx%.1f", p.getX(), p.getY(), p.getWidth(), p.getHeight());
    }

    /** The slot the weapon picker was opened for. */
    static class Slot implements WeaponSlotAPI {
        private final String id;
        private final WeaponAPI.WeaponSize size;
        private final WeaponAPI.WeaponType type;

        Slot(String id, WeaponAPI.WeaponSize size, WeaponAPI.WeaponType type) {
            this.id = id;
            this.size = size;
            this.type = type;
        }

        public String getId() { return id; }
        public WeaponAPI.WeaponSize getSlotSize() { return size; }
        public WeaponAPI.WeaponType getWeaponType() { return type; }
        public float getAngle() { return 0f; }
        public float getArc() { return 0f; }
        public boolean isHardpoint() { return false; }
    }
}
