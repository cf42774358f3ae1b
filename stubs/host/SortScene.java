// Part of the host example: sorts the open weapon picker by DPS, marks the current weapon favourite, puts same-size weapons first
// and searches, each through the mod's own buttons and box, then undoes each step so the picker is as it was; last it chooses a design
// in the source tree and then another mod.
package host;

import calvavo.I18n;
import calvavo.WeaponSortMode;
import calvavo.ui.FilterRow;
import calvavo.ui.SearchControl;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.input.BaseInputEvent;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.input.InputEventType;
import com.fs.starfarer.api.ui.BaseButton;
import com.fs.starfarer.api.ui.BasePanel;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.coreui.refit.PickerList;
import lunalib.lunaUI.elements.LunaElement;
import org.lwjgl.input.Keyboard;

import java.util.ArrayList;
import java.util.List;

class SortScene {
    static void run(HostSector sector, BasePanel dialog, PickerList list) throws Exception {
        String sort = I18n.INSTANCE.text("sort.header", kotlin.TuplesKt.to("mode", WeaponSortMode.NONE.getDisplayName()));
        System.out.println("Unsorted: " + HostExample.order(list));
        click(sector, dialog, sort);
        click(sector, dialog, WeaponSortMode.DPS.getDisplayName());
        System.out.println("Sorted by DPS: " + HostExample.order(list));
        click(sector, dialog, I18n.INSTANCE.text("favorites.add"));
        System.out.println("Current weapon favourite: " + HostExample.order(list) + ", stored " + Global.getSector().getPersistentData().get("calvavo_favorite_weapons_v1"));
        click(sector, dialog, I18n.INSTANCE.text("priority.sameSize"));
        System.out.println("Same size first: " + HostExample.order(list));
        type(sector, dialog, "cannon");
        System.out.println("Search \"cannon\": " + HostExample.order(list));
        type(sector, dialog, "#pd");
        System.out.println("Search \"#pd\": " + HostExample.order(list));
        type(sector, dialog, "");
        click(sector, dialog, I18n.INSTANCE.text("priority.sameSize"));
        click(sector, dialog, I18n.INSTANCE.text("favorites.remove"));
        click(sector, dialog, I18n.INSTANCE.text("sort.header", kotlin.TuplesKt.to("mode", WeaponSortMode.DPS.getDisplayName())));
        click(sector, dialog, WeaponSortMode.NONE.getDisplayName());
        System.out.println("Undone: " + HostExample.order(list));
        // The point-defence filter keeps the weapons tagged pd, which the search #"point defense" finds as well.
        click(sector, dialog, I18n.INSTANCE.text("defense.pd"));
        System.out.println("Point defense filter: " + HostExample.order(list));
        click(sector, dialog, I18n.INSTANCE.text("filters.clear"));
        System.out.println("Filters cleared: " + HostExample.order(list));
        type(sector, dialog, "#\"point defense\"");
        System.out.println("Search #\"point defense\": " + HostExample.order(list));
        type(sector, dialog, "");
        // Availability Market: the game's list keeps the weapons a market sells (stock column of specs.csv).
        click(sector, dialog, I18n.INSTANCE.text("availability.legal"));
        System.out.println("Availability Market: " + HostExample.order(list));
        click(sector, dialog, I18n.INSTANCE.text("availability.legal"));
        System.out.println("Availability back to all: " + HostExample.order(list));
        row(sector, dialog, "Vortex Yards", BaseInputEvent.LMB);
        System.out.println("Source design Vortex Yards: " + HostExample.order(list));
        row(sector, dialog, "[-] Kestrel Armory", BaseInputEvent.RMB);
        System.out.println("Then mod Kestrel Armory (right click): " + HostExample.order(list));
        row(sector, dialog, I18n.INSTANCE.text("source.all"), BaseInputEvent.LMB);
    }

    /** Clicks the source tree row with this text, with the given button. */
    private static void row(HostSector sector, BasePanel dialog, String text, int button) {
        for (BasePanel panel : SearchScene.panels(dialog, LunaElement.class)) {
            LunaElement row = (LunaElement) panel.getPlugin();
            if (row.getParagraph() == null || !row.getParagraph().getText().trim().equals(text)) continue;
            row.processInput(List.of(BaseInputEvent.mouse(InputEventType.MOUSE_DOWN, button, row.getPosition().getCenterX(), row.getPosition().getCenterY())));
            SearchScene.frames(sector, dialog);
            return;
        }
        throw new IllegalStateException("no source row " + text);
    }

    /** Clicks the mod's button with this label, as the player would. */
    private static void click(HostSector sector, BasePanel dialog, String label) {
        for (UIComponentAPI button : SearchScene.components(dialog, BaseButton.class)) {
            String text = ((BaseButton) button).getText();
            String cut = text.replace("...", "").replace("…", "");
            if (!text.equals(label) && !(!cut.equals(text) && label.startsWith(cut))) continue;
            InputEventAPI event = BaseInputEvent.mouse(InputEventType.MOUSE_DOWN, BaseInputEvent.LMB, button.getPosition().getCenterX(), button.getPosition().getCenterY());
            for (BasePanel row : SearchScene.panels(dialog, FilterRow.class)) row.getPlugin().processInput(List.of(event));
            SearchScene.frames(sector, dialog);
            return;
        }
        throw new IllegalStateException("no button " + label);
    }

    /** Replaces the search box's text with the query, key by key. */
    static void type(HostSector sector, BasePanel dialog, String query) {
        BasePanel search = SearchScene.panels(dialog, SearchControl.class).get(0);
        PositionAPI box = search.getPosition();
        List<InputEventAPI> events = new ArrayList<>(List.of(BaseInputEvent.mouse(InputEventType.MOUSE_DOWN, BaseInputEvent.LMB, box.getCenterX() - box.getWidth() / 4f, box.getCenterY()),
                new BaseInputEvent(InputEventType.KEY_DOWN, Keyboard.KEY_BACK, '\b', 0f, 0f, false, true, false)));
        for (char c : query.toCharArray()) events.add(BaseInputEvent.key(InputEventType.KEY_DOWN, 0, c));
        search.getPlugin().processInput(events);
        SearchScene.frames(sector, dialog);
    }
}
