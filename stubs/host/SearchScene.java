// Part of the host example: types searches into the open weapon picker, turns on similar weapons, and shows the open dialog after layout and language changes.
package host;

import calvavo.I18n;
import calvavo.ui.*;
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.input.BaseInputEvent;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.input.InputEventType;
import com.fs.starfarer.api.ui.BaseButton;
import com.fs.starfarer.api.ui.BasePanel;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.coreui.refit.PickerList;
import lunalib.lunaSettings.LunaSettings;

import java.util.ArrayList;
import java.util.List;

class SearchScene {
    static void run(HostSector sector, BasePanel dialog, PickerList list) throws Exception {
        for (String query : new String[] {"", "#", "cannon|beam", "-gun", "$vortex", "@kestrel", ""}) {
            SortScene.type(sector, dialog, query);
            System.out.println("Search \"" + query + "\": " + HostExample.order(list));
            if (query.equals("cannon|beam")) System.out.println("  dialog " + HostExample.bounds(dialog) + ", list " + HostExample.bounds(list));
        }

        String similar = I18n.INSTANCE.text("priority.similar");
        System.out.println("Similar first button enabled (the slot's weapon is the reference): " + button(dialog, similar).isEnabled());
        InputEventAPI click = BaseInputEvent.mouse(InputEventType.MOUSE_DOWN, BaseInputEvent.LMB, button(dialog, similar).getPosition().getCenterX(), button(dialog, similar).getPosition().getCenterY());
        for (BasePanel row : panels(dialog, FilterRow.class)) row.getPlugin().processInput(List.of(click));
        frames(sector, dialog);
        System.out.println("Similar first checked " + button(dialog, similar).isChecked() + ": " + HostExample.order(list));

        String preset = LunaSettings.getString("calvavo", "calvavo_layoutPreset"), language = LunaSettings.getString("calvavo", "calvavo_language");
        layout(dialog, list, preset);
        LunaSettings.set("calvavo", "calvavo_layoutPreset", "COMPACT");
        LunaSettings.set("calvavo", "calvavo_language", "Chinese");
        frames(sector, dialog);
        layout(dialog, list, "COMPACT");
        System.out.println("Weapon picker after the change: " + HostExample.order(list) + " in " + list.getColumns() + " column(s)");
        LunaSettings.set("calvavo", "calvavo_layoutPreset", preset);
        LunaSettings.set("calvavo", "calvavo_language", language);
        frames(sector, dialog);
        System.out.println("Settings back: " + LayoutDefinitions.INSTANCE.getActiveLayoutPreset() + ", " + I18n.INSTANCE.text("priority.similar"));
    }

    /** The open weapon picker as the player sees it: its bounds, its list's, and the text of its buttons. */
    private static void layout(BasePanel dialog, PickerList list, String preset) {
        List<String> texts = new ArrayList<>();
        for (UIComponentAPI button : components(dialog, BaseButton.class))
            if (button.getOpacity() > 0f && !((BaseButton) button).getText().isBlank()) texts.add(((BaseButton) button).getText());
        System.out.println("Layout preset " + preset + ": dialog " + HostExample.bounds(dialog) + ", list " + HostExample.bounds(list) + ", buttons " + texts);
    }

    /** The mod's button whose text is this label, or the start of it cut with "...". */
    private static BaseButton button(BasePanel dialog, String label) {
        for (UIComponentAPI button : components(dialog, BaseButton.class)) {
            String text = ((BaseButton) button).getText();
            if (!text.isBlank() && label.startsWith(text.replace("...", ""))) return (BaseButton) button;
        }
        throw new IllegalStateException("no button " + label);
    }

    /** The frames the game would run: the sector's scripts and every panel plugin of the dialog. */
    static void frames(HostSector sector, BasePanel dialog) {
        for (int i = 0; i < 10; i++) {
            sector.advance(1f / 60f);
            // Only advance is called, so unlike the game's frame no plugin here renders or
            // receives input.
            for (BasePanel panel : panels(dialog, CustomUIPanelPlugin.class)) panel.getPlugin().advance(1f / 60f);
        }
    }

    static List<BasePanel> panels(BasePanel root, Class<?> plugin) {
        List<BasePanel> found = new ArrayList<>();
        for (UIComponentAPI c : components(root, BasePanel.class))
            if (plugin.isInstance(((BasePanel) c).getPlugin())) found.add((BasePanel) c);
        return found;
    }

    static List<UIComponentAPI> components(BasePanel root, Class<?> type) {
        List<UIComponentAPI> found = new ArrayList<>();
        for (UIComponentAPI child : root.getChildrenCopy()) {
            if (type.isInstance(child)) found.add(child);
            if (child instanceof BasePanel) found.addAll(components((BasePanel) child, type));
        }
        return found;
    }
}
