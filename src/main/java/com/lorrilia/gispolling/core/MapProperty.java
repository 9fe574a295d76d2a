/*
 * Public mutable fields for a user name, a project name and an id.
 */
package com.lorrilia.gispolling.core;

/**
 * 地图属性的配置
 */
public class MapProperty {
    /**
     * 用户名称
     */
    public String userName;
    /**
     * 项目名称
     */
    public String projectName;
    public int id;
}
