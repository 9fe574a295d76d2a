/*
 * Bean for one layer of a query widget: its service, its layer address, its display text and its
 * query, title and return field definitions. Every scalar and nested field has a setter only, and
 * returnFields alone can be read.
 */
package com.lorrilia.gispolling.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询微件的一个图层: one entry of a query widget's "layers".
 */
public class WWidgetConfigLayer {
    private String html;
    private String layerIndex;
    private String layerName;
    private String link;
    private String layerUrl;
    private String serviceId;
    private String type;
    private WWCLQueryField queryFields;
    private WWCLTitleField titleField;
    /**
     * Starts empty and has no setter, so return fields are added in place through getReturnFields,
     * which hands out the live list.
     */
    private List<WWCLReturnField> returnFields = new ArrayList<WWCLReturnField>();

    public void setHtml(String html) {
        this.html = html;
    }

    public void setLayerIndex(String layerIndex) {
        this.layerIndex = layerIndex;
    }

    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setLayerUrl(String layerUrl) {
        this.layerUrl = layerUrl;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setQueryFields(WWCLQueryField queryFields) {
        this.queryFields = queryFields;
    }

    public void setTitleField(WWCLTitleField titleField) {
        this.titleField = titleField;
    }

    public List<WWCLReturnField> getReturnFields() {
        return returnFields;
    }
}
