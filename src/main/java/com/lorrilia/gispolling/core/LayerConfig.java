/*
 * Bean for one configured layer, which GisMapView.initializeMapLayers turns into a map layer by
 * its type and url. The type is held only as text: getLayerType parses it on each call and
 * setLayerType writes it back as text, so the enum is never stored on its own.
 */
package com.lorrilia.gispolling.core;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 图层配置: one map layer of the app's configuration, saved with it in gispolling.config.
 * The type text and the LayerType are two views of one stored value.
 */
public class LayerConfig {
    private String id;
    private String name;
    private String alias;
    private String url;
    private String type;
    private int alpha;
    private String category;
    private String group;
    private int index;
    /**
     * Starts true, so a layer is visible unless it is set otherwise.
     */
    private boolean visible = true;
    private String xzdm;
    private String year;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The type as text, e.g. "dynamic", "tiled", "offline" (any case).
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Kept out of the saved JSON, so only the type text is written and the type is never stored
     * twice.
     */
    @JSONField(serialize = false)
    public LayerType getLayerType() {
        // Parsed again on every call, so a change made through setType shows up at once.
        return LayerType.valueOfX(type);
    }

    public void setLayerType(LayerType layerType) {
        // Null clears the text. Otherwise the enum's toString becomes the stored text.
        this.type = layerType == null ? null : layerType.toString();
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getXzdm() {
        return xzdm;
    }

    public void setXzdm(String xzdm) {
        this.xzdm = xzdm;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }
}
