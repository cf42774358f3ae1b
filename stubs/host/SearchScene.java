// Part of the host example: types searches into the open weapon picker, turns on similar weapons, and shows the layout and language settings.
package host;

import calvavo.I18n;
import calvavo.PickerIntegration;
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
        }

        String similar = I18n.INSTANCE.text("priority.similar");
        System.out.println("Similar reference: " + PickerIntegration.INSTANCE.getWeaponState().getSimilarityReference());
        for (UIComponentAPI button : components(dialog, BaseButton.class))
            if (similar.startsWith(((BaseButton) button).getText().replace("...", ""))) {
                InputEventAPI click = BaseInputEvent.mouse(InputEventType.MOUSE_DOWN, BaseInputEvent.LMB, button.getPosition().getCenterX(), button.getPosition().getCenterY());
                for (BasePanel row : panels(dialog, FilterRow.class)) row.getPlugin().processInput(List.of(click));
            }
        frames(sector, dialog);
        System.out.println("Similar weapons " + PickerIntegration.INSTANCE.getWeaponState().getSimilarWeapons().isEnabled() + ": " + HostExample.order(list));

        String preset = LunaSettings.getString("calvavo", "calvavo_layoutPreset"), language = LunaSettings.getString("calvavo", "calvavo_language");
        layout();
        LunaSettings.set("calvavo", "calvavo_layoutPreset", "COMPACT");
        LunaSettings.set("calvavo", "calvavo_language", "Chinese");
        frames(sector, dialog);
        layout();
        System.out.println("Weapon picker after the change: " + HostExample.order(list) + " in " + list.getColumns() + " column(s)");
        LunaSettings.set("calvavo", "calvavo_layoutPreset", preset);
        LunaSettings.set("calvavo", "calvavo_language", language);
        frames(sector, dialog);
        System.out.println("Settings back: " + LayoutDefinitions.INSTANCE.getActiveLayoutPreset() + ", " + I18n.INSTANCE.text("priority.similar"));
    }

    /** Measures each picker kind at 1920x1080 as the weapon picker's layout does, with one column. */
    private static void layout() {
        LayoutDefinitions defs = LayoutDefinitions.INSTANCE;
        System.out.println("Layout preset " + defs.getActiveLayoutPreset() + ", text: " + I18n.INSTANCE.text("search.placeholder"));
        for (PickerKind kind : PickerKind.values()) {
            PickerLayoutSpec spec = PickerLayoutSpecs.INSTANCE.resolve(kind, defs.getActiveLayoutPreset());
            PickerMeasureContext root = PickerRootLayout.INSTANCE.measure(1920f, 1080f, spec.getRailSize());
            ResponsiveMetrics m = root.getMetrics();
            float gap = Math.max(m.getGutter(), defs.getResultColumnGap()), bodyTop = m.getRowHeight() + gap;
            PickerChromeGeometry chrome = PickerChromeLayout.INSTANCE.measure(defs.getResultColumnMinWidth(), 1, gap,
                    new OptionalRail(spec.getRailSide(), spec.railVisible(true), root.getSidebarWidth()), new LayoutConstraints(0f, 1920f - m.getPadding() * 2f, 0f, Float.POSITIVE_INFINITY));
            PickerLayoutPlan plan = PickerLayoutPlan.Companion.measure(root, spec, chrome, new LayoutRect(0f, 0f, chrome.getFullWidth(), m.getRowHeight()), m.getPadding(), bodyTop,
                    spec.resultHeaderTop(bodyTop), m.getRowHeight(), defs.getContentGap(), spec.getFiltersAboveResults() ? m.getRowHeight() * 2f : null, m.getPadding() * 2f, false, root.getSidebarWidth(), gap);
            System.out.println("  " + kind + ": list " + plan.getListBounds() + ", rail " + plan.getRailBounds() + ", dialog height " + plan.getDialogHeight());
        }
    }

    /** The frames the game would run: the sector's scripts and every panel plugin of the dialog. */
    static void frames(HostSector sector, BasePanel dialog) {
        for (int i = 0; i < 10; i++) {
            sector.advance(1f / 60f);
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
