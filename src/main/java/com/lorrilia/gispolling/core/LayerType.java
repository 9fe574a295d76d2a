/*
 * Layer kinds, plus a lenient parser from config text.
 */
package com.lorrilia.gispolling.core;

/**
 * 图层类型
 */
public enum LayerType {
    None,
    Tiled,
    Dynamic,
    Offline,
    CustomWebMap,
    Export;// 定制服务：安卓用动态服务映射定制的全图服务。
    /**
     * Compares case-insensitively, so "tiled" gives Tiled and "EXPORT" gives Dynamic. Null or
     * unknown text gives None.
     */
    public static LayerType valueOfX(String lt) {
        LayerType type = LayerType.None;
        if (Tiled.toString().equalsIgnoreCase(lt)) {
            type = Tiled;
        } else if (Dynamic.toString().equalsIgnoreCase(lt)) {
            type = Dynamic;
        } else if (Export.toString().equalsIgnoreCase(lt)) {
            type = Dynamic;
        } else if (Offline.toString().equalsIgnoreCase(lt)) {
            type = Offline;
        } else if (CustomWebMap.toString().equalsIgnoreCase(lt)) {
            type = CustomWebMap;
        }
        return type;
    }
}
