// Part of the host example: the hull-mod picker as the player uses it. It opens the picker, then through the mod's sidebar selects a
// source, collapses a design owner, chooses one design, searches and switches the list mode, marks one mod favourite and one blacklisted
// on the table, resets with Ctrl+R, and opens the picker again after a new game load has read the marks back from the saved file.
package host;

import calvavo.I18n;
import calvavo.RefitSettings;
import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.input.BaseInputEvent;
import com.fs.starfarer.api.input.InputEventType;
import com.fs.starfarer.api.ui.BasePanel;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.coreui.refit.ModPickerDialogV3;
import com.fs.starfarer.coreui.refit.RefitPanel;
import com.fs.starfarer.coreui.refit.UITable;
import lunalib.lunaSettings.LunaSettings;
import lunalib.lunaUI.elements.LunaElement;
import org.json.JSONObject;
import org.lwjgl.input.Keyboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class HullModScene {
    static void run(HostSector sector, BasePanel screen, RefitPanel refitPanel, HostSettings settings, BaseModPlugin plugin) throws Exception {
        ModPickerDialogV3 mods = open(sector, screen, refitPanel);
        UITable table = HostExample.first(mods, UITable.class);
        click(sector, screen, mods, I18n.INSTANCE.text("hullmods.modSource"), 0.5f, true);
        click(sector, screen, mods, "Vortex Arms", 0.5f, false);
        System.out.println("Hull-mod picker, source Vortex Arms only (right click): " + HostExample.rows(table));
        click(sector, screen, mods, I18n.INSTANCE.text("hullmods.allModSources"), 0.5f, true);
        click(sector, screen, mods, I18n.INSTANCE.text("hullmods.designSource"), 0.5f, true);
        click(sector, screen, mods, "[-] " + I18n.INSTANCE.text("hullmods.vanillaDesigns"), 0f, true);
        System.out.println("Hull-mod picker, vanilla designs collapsed: tree " + labels(mods, "[") + ", stored " + settings.readJSONFromCommon("calvavo_source_tree.json", false));
        click(sector, screen, mods, "[+] " + I18n.INSTANCE.text("hullmods.vanillaDesigns"), 0f, true);
        click(sector, screen, mods, "Midline", 0.5f, false);
        System.out.println("Hull-mod picker, design Midline only (right click): " + HostExample.rows(table));
        click(sector, screen, mods, I18n.INSTANCE.text("hullmods.allDesignSources"), 0.5f, true);
        SortScene.type(sector, mods, "flux");
        System.out.println("Hull-mod picker, search \"flux\": " + HostExample.rows(table) + ", " + bounds(mods, table));
        SortScene.type(sector, mods, "armor");
        System.out.println("Hull-mod picker, search \"armor\": " + HostExample.rows(table));
        SortScene.type(sector, mods, "ar");
        System.out.println("Hull-mod picker, search broadened to \"ar\": " + HostExample.rows(table));
        SortScene.type(sector, mods, "");
        System.out.println("Hull-mod picker, search cleared: " + HostExample.rows(table));

        // The host draws nothing, so the overlay keeps the rows it measured at the first click; vx_phasewall, the last row, stays in place when targetcore moves up.
        for (UITable.Row row : new ArrayList<>(table.getRows())) {
            boolean ctrl = row.getData().toString().equals("vx_phasewall");
            if (!ctrl && !row.getData().toString().equals("targetcore")) continue;
            PositionAPI p = row.getPosition();
            DetailScene.frames(sector, screen, 2, new BaseInputEvent(InputEventType.MOUSE_DOWN, BaseInputEvent.LMB, '\0', p.getX() + p.getWidth() / 2f, p.getY() + p.getHeight() / 2f, ctrl, !ctrl, false));
        }
        System.out.println("Hull-mod picker after Shift-click targetcore (favourite), Ctrl-click vx_phasewall (blacklist): " + HostExample.rows(table));
        System.out.println("  common storage, calvavo_hullmods.json: " + settings.readJSONFromCommon("calvavo_hullmods.json", false));
        click(sector, screen, mods, I18n.INSTANCE.text("hullmods.favoritesOnly"), 0.5f, true);
        System.out.println("Hull-mod picker, favourites only: " + HostExample.rows(table));
        click(sector, screen, mods, I18n.INSTANCE.text("hullmods.blacklistOnly"), 0.5f, true);
        System.out.println("Hull-mod picker, blacklist only: " + HostExample.rows(table));
        click(sector, screen, mods, I18n.INSTANCE.text("hullmods.blacklistOnly"), 0.5f, true);
        System.out.println("Hull-mod picker, blacklist clicked again: " + HostExample.rows(table));
        click(sector, screen, mods, I18n.INSTANCE.text("hullmods.favoritesOnly"), 0.5f, true);
        DetailScene.frames(sector, screen, 2, new BaseInputEvent(InputEventType.KEY_DOWN, Keyboard.KEY_R, 'r', 0f, 0f, true, false, false));
        System.out.println("Hull-mod picker, favourites only again, then Ctrl+R: " + HostExample.rows(table) + ", sidebar " + labels(mods, ""));
        screen.removeComponent(mods);
        DetailScene.frames(sector, screen, 2);

        // A new game load reads the settings and the marks again from common storage.
        plugin.onGameLoad(false);
        mods = open(sector, screen, refitPanel);
        System.out.println("Hull-mod picker after a game load: " + HostExample.rows(HostExample.first(mods, UITable.class)));
        SortScene.type(sector, mods, "#range");
        System.out.println("Hull-mod picker, search \"#range\" (the hull mods' tags): " + HostExample.rows(HostExample.first(mods, UITable.class)));
        SortScene.type(sector, mods, "");
        screen.removeComponent(mods);

        // A legacy hull-mod style saved in LunaLib's file becomes the panel mode at the next load and stays so at later loads.
        settings.writeJSONToCommon("LunaSettings/calvavo.json", new JSONObject(Map.of("calvavo_hullModCategoryUI", "Vanilla")), true);
        plugin.onGameLoad(false);
        System.out.println("Legacy hull-mod style Vanilla, after a game load: " + RefitSettings.INSTANCE.getHullModPanelMode() + ", LunaLib file " + settings.readJSONFromCommon("LunaSettings/calvavo.json", true));
        plugin.onGameLoad(false);
        System.out.println("  after the next game load: " + RefitSettings.INSTANCE.getHullModPanelMode());
        screen.removeComponent(open(sector, screen, refitPanel));
        LunaSettings.set("calvavo", "calvavo_hullModPanelMode", "ENHANCED");
    }

    private static ModPickerDialogV3 open(HostSector sector, BasePanel screen, RefitPanel refitPanel) {
        ModPickerDialogV3 mods = new ModPickerDialogV3(refitPanel, 1100f, 700f);
        UITable table = HostExample.first(mods, UITable.class);
        System.out.println("Hull-mod picker, native rows: " + HostExample.rows(table));
        screen.addComponent(mods).inTL(410f, 190f);
        DetailScene.frames(sector, screen, 5);
        System.out.println("Hull-mod picker, rows after the mod: " + HostExample.rows(table) + ", sidebar " + labels(mods, ""));
        System.out.println("  " + bounds(mods, table));
        return mods;
    }

    /** Clicks the sidebar row with this text at the given fraction of its width, with the left or right button. */
    private static void click(HostSector sector, BasePanel screen, BasePanel root, String text, float across, boolean left) {
        for (UIComponentAPI c : SearchScene.components(root, BasePanel.class)) {
            if (!(((BasePanel) c).getPlugin() instanceof LunaElement element) || element.getParagraph() == null || !element.getParagraph().getText().trim().equals(text)) continue;
            PositionAPI p = c.getPosition();
            DetailScene.frames(sector, screen, 3, BaseInputEvent.mouse(InputEventType.MOUSE_DOWN, left ? BaseInputEvent.LMB : BaseInputEvent.RMB,
                    p.getX() + Math.max(2f, p.getWidth() * across), p.getY() + p.getHeight() / 2f));
            return;
        }
        throw new IllegalStateException("no sidebar row " + text);
    }

    /** Where the dialog, its table, the table's header and the mod's sidebar lie on the screen. */
    private static String bounds(ModPickerDialogV3 mods, UITable table) {
        String sidebar = "none";
        for (UIComponentAPI c : SearchScene.components(mods, BasePanel.class))
            if (((BasePanel) c).getPlugin() != null && ((BasePanel) c).getPlugin().getClass().getName().endsWith("SidebarBuilder$Surface")) sidebar = HostExample.bounds(c);
        return "dialog " + HostExample.bounds(mods) + ", table " + HostExample.bounds(table) + ", header " + HostExample.bounds(table.getHeader()) + ", sidebar " + sidebar;
    }

    /** The sidebar rows' texts that start with prefix. */
    private static List<String> labels(BasePanel root, String prefix) {
        List<String> out = new ArrayList<>();
        for (UIComponentAPI c : SearchScene.components(root, BasePanel.class))
            if (((BasePanel) c).getPlugin() instanceof LunaElement element && element.getParagraph() != null && element.getParagraph().getText().trim().startsWith(prefix))
                out.add(element.getParagraph().getText().trim());
        return out;
    }
}
