// Stand-in for the game's refit screen class com.fs.starfarer.coreui.refit.PickerDialog: only the members the mod finds by reflection.
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.ui.BasePanel;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Common part of the weapon and wing pickers: an inner panel holding the filter group and the
 * item list, which notifyFilterChanged lays out again in the inner panel's current size and fills
 * from the spec list with the specs the filters let through.
 */
public abstract class PickerDialog<T> extends BasePanel {
    private final UIPanelAPI dialogParent;
    private final List<T> specs;
    private final BasePanel inner;
    private final FilterGroup filters;
    private final PickerList list;

    protected PickerDialog(UIPanelAPI dialogParent, List<T> specs, float width, float height, String... filterKinds) {
        super(width, height, null);
        this.dialogParent = dialogParent;
        this.specs = specs;
        inner = new BasePanel(width - 20f, height - 40f, null);
        addComponent(inner).inTL(10f, 30f);
        filters = new FilterGroup(width - 40f, 30f, filterKinds);
        inner.addComponent(filters).inTL(10f, 10f);
        list = new PickerList(width - 40f, height - 100f);
        inner.addComponent(list).inTL(10f, 50f);
        notifyFilterChanged();
    }

    /** The kind a filter button stands for, e.g. the weapon type's name. */
    protected abstract String kindOf(T spec);

    /** The tooltip of a list item, holding the spec. */
    protected abstract Object tooltipFor(T spec);

    public UIPanelAPI getInnerPanel() { return inner; }
    public UIComponentAPI getDialogParent() { return dialogParent; }

    /** Where the player can get each item, by id (CARGO, MARKET, BLACK_MARKET), as the game knows from cargo and markets. */
    private Map<String, Set<String>> stock;

    public void setStock(Map<String, Set<String>> stock) {
        this.stock = stock;
        notifyFilterChanged();
    }

    /** The item's kind, followed by the places it can be got from when the stock is known. */
    protected String kindWithStock(String kind, String id) {
        Set<String> places = stock == null ? null : stock.get(id);
        return places == null ? kind : kind + ":" + String.join(";", places);
    }

    public void notifyFilterChanged() {
        float width = inner.getPosition().getWidth(), height = inner.getPosition().getHeight();
        filters.getPosition().setSize(width - 20f, 30f);
        filters.getPosition().inTL(10f, 10f);
        list.getPosition().setSize(width - 20f, height - 60f);
        list.getPosition().inTL(10f, 50f);
        list.clear();
        for (T spec : specs) {
            if (filters.allows(kindOf(spec))) list.addItem(new PickerItem(tooltipFor(spec), list.getItemWidth(), 40f));
        }
    }
}
