// Stand-in for the game's refit screen class com.fs.starfarer.coreui.refit.PickerList: only the members the mod finds by reflection.
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.ui.BasePanel;
import com.fs.starfarer.api.ui.UIComponentAPI;

import java.util.ArrayList;
import java.util.List;

/** The picker's item grid: addItem places each item in the next cell, row by row. */
public class PickerList extends BasePanel {
    private final List<UIComponentAPI> items = new ArrayList<>();
    private int columns = 1;
    private final float itemPad = 5f;
    private float itemWidth;

    public PickerList(float width, float height) {
        super(width, height, null);
        itemWidth = width;
    }

    public List<UIComponentAPI> getItems() { return new ArrayList<>(items); }
    public int getColumns() { return columns; }
    public float getItemPad() { return itemPad; }
    public float getItemWidth() { return itemWidth; }
    public void setItemWidth(float width) { itemWidth = width; }

    public void clear() {
        for (UIComponentAPI item : items) removeComponent(item);
        items.clear();
    }

    public void addItem(UIComponentAPI item) {
        int index = items.size();
        items.add(item);
        float height = item.getPosition().getHeight();
        addComponent(item).inTL((index % columns) * (itemWidth + itemPad), (index / columns) * (height + itemPad));
    }
}
