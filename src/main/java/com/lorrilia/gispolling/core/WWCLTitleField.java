/*
 * Setter-only bean for a title field's name and alias; nothing here reads them back.
 */
package com.lorrilia.gispolling.core;

/**
 * 标题字段 of a query widget layer: name and alias.
 */
public class WWCLTitleField {
    private String name;
    private String alias;

    public void setName(String name) {
        this.name = name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
