/*
 * Bean for one query field as read from a widget's configuration, with a getter and a setter for
 * each part.
 */
package com.lorrilia.gispolling.core;

import java.util.List;
import java.util.Map;

/**
 * 一个查询字段: name, alias, SQL operator, type ("select" offers labels [{label, value}]).
 */
public class WWCLQFField {
    private String name;
    private String alias;
    private String operator;
    private String type;
    /**
     * Raw maps, one per label, with no type enforced on their values. The list starts null, unlike
     * the lists in the other beans here, until setLabels is called.
     */
    private List<Map> labels;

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

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Map> getLabels() {
        return labels;
    }

    public void setLabels(List<Map> labels) {
        this.labels = labels;
    }
}
