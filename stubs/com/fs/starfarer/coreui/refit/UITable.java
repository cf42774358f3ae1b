// Stand-in for the game's refit screen class com.fs.starfarer.coreui.refit.UITable: only the members the mod finds by reflection.
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.ui.BaseButton;
import com.fs.starfarer.api.ui.BaseComponent;
import com.fs.starfarer.api.ui.BasePanel;
import com.fs.starfarer.api.ui.BaseScrollPanel;
import com.fs.starfarer.api.ui.UIComponentAPI;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A table: a header of column cells over a list of rows, each row holding its data. Rows are laid
 * out top-down in getRows order whenever recompute is not suspended.
 */
public class UITable extends BasePanel {
    private static final float ROW_HEIGHT = 30f;
    private final Header header;
    private final RowList list;
    private final List<Row> rows = new ArrayList<>();
    private boolean suspended;

    public UITable(float width, float height, String[] columnNames, float[] columnWidths) {
        super(width, height, null);
        header = new Header(width, 25f);
        float left = 0f;
        for (int i = 0; i < columnNames.length; i++) {
            BaseButton cell = new BaseButton(columnNames[i], null, columnWidths[i], 25f);
            header.addComponent(cell).inTL(left, 0f);
            header.columns.add(new Column(cell, left, left + columnWidths[i]));
            left += columnWidths[i];
        }
        addComponent(header).inTL(0f, 0f);
        list = new RowList(width, height - 25f);
        addComponent(list).belowLeft(header, 0f);
    }

    public Header getHeader() { return header; }
    public RowList getList() { return list; }
    public List<Row> getRows() { return rows; }

    public Row addRow(Object data) {
        Row row = new Row(data, list.getPosition().getWidth(), ROW_HEIGHT);
        rows.add(row);
        list.addComponent(row);
        layoutRows();
        return row;
    }

    public void removeRow(Object row) {
        rows.remove(row);
        list.removeComponent((UIComponentAPI) row);
        layoutRows();
    }

    public void clearRows() {
        for (Row row : rows) list.removeComponent(row);
        rows.clear();
    }

    public void sort(Comparator<Row> order) {
        rows.sort(order);
        layoutRows();
    }

    public void suspendRecompute() { suspended = true; }

    public void resumeRecompute() {
        suspended = false;
        layoutRows();
    }

    private void layoutRows() {
        if (suspended) return;
        for (int i = 0; i < rows.size(); i++) rows.get(i).getPosition().inTL(0f, i * ROW_HEIGHT - list.scroller.getYOffset());
    }

    public static class Header extends BasePanel {
        private final List<Column> columns = new ArrayList<>();

        Header(float width, float height) { super(width, height, null); }

        public List<Column> getColumns() { return new ArrayList<>(columns); }
    }

    /** A column: its header cell and its left and right edge. */
    public static class Column {
        private final UIComponentAPI cell;
        private float left;
        private float right;

        Column(UIComponentAPI cell, float left, float right) {
            this.cell = cell;
            this.left = left;
            this.right = right;
        }
    }

    public static class Row extends BaseComponent {
        private final Object data;

        Row(Object data, float width, float height) {
            super(width, height);
            this.data = data;
        }

        public Object getData() { return data; }
    }

    public static class RowList extends BasePanel {
        private final Scroller scroller;

        RowList(float width, float height) {
            super(width, height, null);
            scroller = new Scroller(width, height);
        }

        public Scroller getScroller() { return scroller; }
    }

    public static class Scroller extends BaseScrollPanel {
        private float saved;

        Scroller(float width, float height) { super(width, height); }

        public void saveVerticalScrollState() { saved = getYOffset(); }
        public void restoreVerticalScrollState() { setYOffset(saved); }
    }
}
