// Stand-in for the game's refit screen class com.fs.starfarer.coreui.refit.TagPanel: only the members the mod finds by reflection.
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.ui.BaseButton;
import com.fs.starfarer.api.ui.BasePanel;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Groups of tag check buttons, stacked top-down, each as wide as the panel's width field. */
public class TagPanel extends BasePanel {
    private float width;
    private final List<UIPanelAPI> groups = new ArrayList<>();
    private final List<String> tags = new ArrayList<>();
    private BasePanel group;
    private float top;

    public TagPanel(float width, float height) {
        super(width, height, null);
        this.width = width;
    }

    /** Drops every group and tag. */
    void clear() {
        for (UIPanelAPI g : groups) removeComponent(g);
        groups.clear();
        tags.clear();
        top = 0f;
    }

    public void beginGroup() {
        group = new BasePanel(width, 0f, null);
        groups.add(group);
        addComponent(group).inTL(0f, top);
    }

    public BaseButton addTag(String id, String label, boolean checked) {
        BaseButton button = new BaseButton(label, id, width, 25f);
        button.setChecked(checked);
        tags.add(id);
        float y = group.getChildrenCopy().size() * 25f;
        group.getPosition().setSize(width, y + 25f);
        group.addComponent(button).inTL(0f, y);
        top += 25f;
        return button;
    }

    public List<String> getAllTags() { return new ArrayList<>(tags); }
    public List<UIPanelAPI> getGroups() { return new ArrayList<>(groups); }

    public Set<String> getSelected() {
        Set<String> selected = new LinkedHashSet<>();
        for (UIPanelAPI g : groups) {
            for (UIComponentAPI c : ((BasePanel) g).getChildrenCopy()) {
                BaseButton button = (BaseButton) c;
                if (button.isChecked()) selected.add((String) button.getCustomData());
            }
        }
        return selected;
    }

    public void checkAll() {
        for (UIPanelAPI g : groups) for (UIComponentAPI c : ((BasePanel) g).getChildrenCopy()) ((BaseButton) c).setChecked(true);
    }
}
