// Stand-in for the game's refit screen class com.fs.starfarer.coreui.refit.ModPickerDialogV3: only the members the mod finds by reflection.
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.ui.BasePanel;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The hull-mod picker: a tag column (design types, then hull-mod types led by "all") beside a
 * table of the hull mods the core UI offers, hidden ones left out. updateTable lists the mods the
 * checked tags let through.
 */
public class ModPickerDialogV3 extends BasePanel {
    private static final String ALL = "all";
    private final RefitPanel refitPanel;
    private final TagPanel tags;
    private final UITable table;
    private Object selectedRow;

    public ModPickerDialogV3(RefitPanel refitPanel, float width, float height) {
        super(width, height, null);
        this.refitPanel = refitPanel;
        BasePanel content = new BasePanel(width - 20f, height - 60f, null);
        addComponent(content).inTL(10f, 50f);
        float contentHeight = height - 60f;
        BasePanel sourceColumn = new BasePanel(220f, contentHeight, null);
        content.addComponent(sourceColumn).inTL(0f, 0f);
        BasePanel tagHolder = new BasePanel(220f, contentHeight, null);
        sourceColumn.addComponent(tagHolder).inTL(0f, 0f);
        tags = new TagPanel(210f, contentHeight - 10f);
        tagHolder.addComponent(tags).inTL(5f, 5f);
        float tableWidth = width - 20f - 230f;
        table = new UITable(tableWidth, contentHeight, new String[] {"Hull mod", "Design", "Type"},
                new float[] {tableWidth * 0.6f, tableWidth * 0.25f, tableWidth * 0.15f});
        content.addComponent(table).inTL(230f, 0f);
        updateTags(true);
        updateTable();
    }

    private List<HullModSpecAPI> mods() { return refitPanel.getCoreUI().getPlugin().getAvailableHullMods(); }

    public RefitPanel getRefitPanel() { return refitPanel; }

    /** Rebuilds the tag buttons at the tag panel's current width; checkAll false keeps the earlier choices. */
    public void updateTags(boolean checkAll) {
        Set<String> before = tags.getSelected();
        Set<String> designs = new LinkedHashSet<>();
        Set<String> types = new LinkedHashSet<>();
        types.add(ALL);
        for (HullModSpecAPI mod : mods()) {
            if (mod.isHidden()) continue;
            designs.add(mod.getManufacturer());
            types.addAll(mod.getUiTags());
        }
        tags.clear();
        tags.beginGroup();
        for (String id : designs) tags.addTag(id, id, checkAll || before.contains(id));
        tags.beginGroup();
        for (String id : types) tags.addTag(id, id, checkAll || before.contains(id));
    }

    public void updateTable() {
        Set<String> selected = tags.getSelected();
        table.clearRows();
        for (HullModSpecAPI mod : mods()) {
            if (mod.isHidden()) continue;
            boolean type = selected.contains(ALL);
            for (String tag : mod.getUiTags()) type |= selected.contains(tag);
            if (type && selected.contains(mod.getManufacturer())) table.addRow(mod);
        }
    }

    public void tableRowSelected(Object row) { selectedRow = row; }
}
