/*
 * Serializable record of one plan point. It holds an id, a name, an envelope geometry, a property
 * map, a detail map and many land-parcel text fields. Sketches are stored only as JSON text in
 * sketchs; getSketchArray and getSketchList parse that text when called, and setSketchArray writes
 * it back through JSONHelper.
 */
package com.lorrilia.gispolling.core;

import com.lorrilia.gispolling.util.JSONHelper;
import com.esri.core.geometry.Envelope;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * 点实体
 */
public class MakePlanPoint implements Serializable {
    private String point;
    private int id;
    private String olId;
    private String name;
    private Envelope PtGeo;
    private int poId;
    /**
     * Declared as HashMap, not Map, so callers must pass a HashMap to the setter.
     */
    private HashMap<String, Object> properties;
    private int dataSource;
    /**
     * JSON text of a string array; the array and list accessors read and write this field and keep
     * no copy of their own.
     */
    private String sketchs;
    private Map detail;
    private String isChecked;
    private String PROID;
    private String DKID;
    private String DKMC;
    private String OBJECTID;
    private ArrayList<String> SHAPE;
    private String DZBABH;
    private String GDHTH;
    private String HTQDRQ;
    private String DKYT;
    private String TDJB;
    private String DKMJ;
    private String BZ;
    private String TDZL;
    private String TDYT;
    private String AREA;
    private double LEN;
    private String YDDW;
    private String YDKGSJ;
    private String YDJGSJ;
    private String GYFS;
    private String PZWH;
    private String PZRQ;
    private String XZQDM;
    private String DATASOURCE;

    public String getPoint() {
        return point;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOlId() {
        return olId;
    }

    public void setOlId(String olId) {
        this.olId = olId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Envelope getPtGeo() {
        return PtGeo;
    }

    public void setPtGeo(Envelope ptGeo) {
        this.PtGeo = ptGeo;
    }

    public void setPoint(String point) {
        this.point = point;
    }


    public int getPoId() {
        return poId;
    }


    public void setPoId(int poId) {
        this.poId = poId;
    }

    public Map getDetail() {
        return detail;
    }

    public void setDetail(Map detail) {
        this.detail = detail;
    }

    public int getDataSource() {
        return dataSource;
    }

    public void setDataSource(int dataSource) {
        this.dataSource = dataSource;
    }

    public HashMap<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(HashMap<String, Object> properties) {
        this.properties = properties;
    }

    public String getSketchs() {
        return sketchs;
    }

    public void setSketchs(String sketchs) {
        this.sketchs = sketchs;
    }

    /**
     * Returns null when no sketch text is stored; otherwise it parses the JSON into a new String
     * array on each call.
     */
    public String[] getSketchArray() {
        String[] sketchs = null;
        if (this.sketchs != null) {
            sketchs = JSONHelper.parseArray(this.sketchs, String.class);
        }
        return sketchs;
    }

    /**
     * A JSONException is printed and swallowed, so a caller gets null both when nothing is stored
     * and when the text fails to parse.
     */
    public ArrayList<String> getSketchList() {
        ArrayList<String> sketchs = null;
        if (this.sketchs != null) {
            try {
                sketchs = (ArrayList) JSONHelper.parseCollection(this.sketchs, ArrayList.class, String.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sketchs;
    }

    /**
     * Passing null clears the stored text; a non-null array replaces it with its JSON form.
     */
    public void setSketchArray(String[] sketchs) throws JSONException {
        if (sketchs != null) {
            this.sketchs = JSONHelper.toJSON(sketchs);
        } else {
            this.sketchs = null;
        }
    }


    public String getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(String isChecked) {
        this.isChecked = isChecked;
    }
}
