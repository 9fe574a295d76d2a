/*
 * Wraps fastjson to turn JSON text into arrays, collections and beans and back, and flattens bean
 * lists into maps keyed by field name. parseCollection and parseObject rethrow any failure as
 * org.json's JSONException carrying only the message. parseArray has no such wrapper, so
 * fastjson's own exceptions pass straight through. The point converters share idNameMap, so both
 * point types give rows with the same two keys.
 */
package com.lorrilia.gispolling.util;

import com.alibaba.fastjson.JSON;
import com.lorrilia.gispolling.core.MakePlanPoint;

import org.dalnono.leas.entity.PollingPoint;
import org.json.JSONException;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON 转换帮助类 (on fastjson).
 */
public class JSONHelper {

    /**
     * Parses a JSON array into an array of clazz; null text gives null. With String.class a nested
     * array or object element comes back as its JSON text.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] parseArray(String json, Class<T> clazz) {
        List<T> list = JSON.parseArray(json, clazz);
        if (list == null) {
            return null;
        }
        // Array.newInstance builds a real clazz[] so the unchecked cast holds at runtime; e.g.
        // three parsed elements fill a T[3] in order.
        return list.toArray((T[]) Array.newInstance(clazz, list.size()));
    }

    /**
     * Parses a JSON array into a new collectionClass holding elementClass items.
     */
    @SuppressWarnings("unchecked")
    public static Collection parseCollection(String json, Class<? extends Collection> collectionClass,
                                             Class<?> elementClass) throws JSONException {
        try {
            // collectionClass needs a public no-argument constructor; an interface such as
            // List.class fails here and surfaces as JSONException.
            Collection result = collectionClass.newInstance();
            // Null text makes fastjson return null, so addAll throws NullPointerException, which
            // is caught and rethrown like any other failure.
            result.addAll(JSON.parseArray(json, elementClass));
            return result;
        } catch (Exception e) {
            // String.valueOf keeps the message non-null, e.g. an exception with no message becomes
            // the text "null"; the original exception is not attached.
            throw new JSONException(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Parses a JSON object into clazz; null text gives null.
     */
    public static <T> T parseObject(String json, Class<T> clazz) throws JSONException {
        try {
            return JSON.parseObject(json, clazz);
        } catch (Exception e) {
            throw new JSONException(String.valueOf(e.getMessage()));
        }
    }

    public static String toJSON(Object obj) {
        return JSON.toJSONString(obj);
    }

    /**
     * One map per bean, keyed by the names of its (and its superclasses') instance fields, in list
     * order.
     */
    public static List<Map<String, Object>> convertListToMap(List<?> list) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Object bean : list) {
            Map<String, Object> map = new HashMap<String, Object>();
            // Walks from the bean's own class up to, but not including, Object, so inherited
            // fields are included; a null list or null element throws NullPointerException.
            for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // Static fields are skipped. When a subclass and a superclass declare the same
                    // name, the subclass value wins because its class is visited first.
                    if (Modifier.isStatic(field.getModifiers()) || map.containsKey(field.getName())) {
                        continue;
                    }
                    try {
                        // setAccessible lets private fields be read; a field that still cannot be
                        // read is logged and left out of that map.
                        field.setAccessible(true);
                        map.put(field.getName(), field.get(bean));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            result.add(map);
        }
        return result;
    }

    /**
     * Task points as {"id", "name"} rows, in list order.
     */
    public static List<Map<String, Object>> convertPointListToMap(List<PollingPoint> list) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (PollingPoint point : list) {
            // The name comes from getmName; a null name is stored as a null value under "name".
            result.add(idNameMap(point.getId(), point.getmName()));
        }
        return result;
    }

    /**
     * Plan points as {"id", "name"} rows, in list order.
     */
    public static List<Map<String, Object>> convertPlanPointListToMap(List<MakePlanPoint> list) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (MakePlanPoint point : list) {
            result.add(idNameMap(point.getId(), point.getName()));
        }
        return result;
    }

    /**
     * HashMap keeps no key order, so consumers must look up "id" and "name" by key.
     */
    private static Map<String, Object> idNameMap(Object id, String name) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("name", name);
        return map;
    }
}
