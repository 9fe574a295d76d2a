/*
 * A spinner entry that pairs an id with a display label and can carry raw child maps for a second
 * level.
 */
package com.lorrilia.gispolling.util;

import java.util.List;
import java.util.Map;

/**
 * 下拉框选项: an id (the stored value), a label (shown by the spinner through toString) and the
 * child options of a two-level drop-down.
 */
public class SpninerCellItem {
    private String id;
    private String label;
    /**
     * Null until setChild is called; the constructor never sets it.
     */
    private List<Map> child;

    public SpninerCellItem(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String GetID() {
        return id;
    }

    public String GetValue() {
        return label;
    }

    public List<Map> getChild() {
        return child;
    }

    public void setChild(List<Map> child) {
        this.child = child;
    }

    /**
     * A null label makes toString return null.
     */
    @Override
    public String toString() {
        return label;
    }
}
