/*
 * Bean with a getter and a setter for each of its two text fields, so that a JSON mapper can fill
 * one instance per entry.
 */
package com.lorrilia.gispolling.core;

/**
 * 巡查点定位: one entry of a plan's or task's xcds JSON ([{name, proId}])
 */
public class JPoint {
    private String name;
    private String proId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProId() {
        return proId;
    }

    public void setProId(String proId) {
        this.proId = proId;
    }
}
