/*
 * Holds a query's prefix and field list; prefix has a setter only.
 */
package com.lorrilia.gispolling.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询条件 of a query widget layer ("queryFields": prefix and fields).
 */
public class WWCLQueryField {
    private String prefix;
    /**
     * Starts empty, so getFields never returns null unless setFields passes null. setFields stores
     * the given list itself.
     */
    private List<WWCLQFField> fields = new ArrayList<WWCLQFField>();

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public List<WWCLQFField> getFields() {
        return fields;
    }

    public void setFields(List<WWCLQFField> fields) {
        this.fields = fields;
    }
}
