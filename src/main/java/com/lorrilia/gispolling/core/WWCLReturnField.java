/*
 * Bean for one returned field: name and alias can be read back, while type can only be set.
 */
package com.lorrilia.gispolling.core;

/**
 * 一个返回字段 of a query widget layer: name, alias, type.
 */
public class WWCLReturnField {
    private String name;
    private String alias;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setType(String type) {
        this.type = type;
    }
}
