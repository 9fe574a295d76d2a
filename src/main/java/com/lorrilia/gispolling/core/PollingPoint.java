/*
 * Serializable record of one patrol point. It holds an id, a name, an envelope geometry, a
 * property map, a detail map and a patrol type. Sketches, image links and video links are each
 * stored as JSON text. For each of them, a list or array accessor parses the text on every call
 * and a setter writes it back through JSONHelper. The raw string setters bypass that conversion.
 */
package com.lorrilia.gispolling.core;

import com.lorrilia.gispolling.util.JSONHelper;
import com.lorrilia.gispolling.util.StringUtil;
import com.esri.core.geometry.Envelope;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class PollingPoint implements Serializable {


    /**
     * A fixed serialVersionUID keeps serialized objects readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 5258870296791615601L;

    private String point;
    private int id;
    private String olId;
    private String name;
    private Envelope PtGeo;
    private int poId;
    private HashMap<String, Object> properties;
    private int dataSource;
    private String sketchs;
    /**
     * JSON array of PollingPointFile entries; videoUrls below uses the same form.
     */
    private String imageUrls;
    private String videoUrls;
    private Map detail;
    private String pollingType;
    private String isChecked;

    public int getDataSource() {
        return dataSource;
    }

    public void setDataSource(int dataSource) {
        this.dataSource = dataSource;
    }

    public int getPoId() {
        return poId;
    }

    public void setPoId(int poId) {
        this.poId = poId;
    }

    public String getOlId() {
        return olId;
    }

    public void setOlId(String olId) {
        this.olId = olId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
     * A JSONException is printed and swallowed, so null means either that nothing is stored or
     * that the text did not parse.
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
     * null clears the stored sketches; a non-null array replaces them with its JSON form.
     */
    public void setSketchArray(String[] sketchs) throws JSONException {
        if (sketchs != null) {
            this.sketchs = JSONHelper.toJSON(sketchs);
        } else {
            this.sketchs = null;
        }
    }


    public String getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(String imageUrls) {
        this.imageUrls = imageUrls;
    }

    /**
     * Returns null when StringUtil.isEmpey reports the stored text; otherwise it copies the parsed
     * entries, in order, into a new ArrayList that the caller may change freely.
     */
    public ArrayList<PollingPointFile> getImageUrlList() {
        ArrayList imageUrlList = null;
        if (StringUtil.isEmpey(imageUrls)) {
            imageUrlList = null;
        } else {
            imageUrlList = new ArrayList<PollingPointFile>();
            PollingPointFile[] tmpImgUrls = JSONHelper.parseArray(this.imageUrls, PollingPointFile.class);
            for (int i = 0; i < tmpImgUrls.length; i++) {
                imageUrlList.add(tmpImgUrls[i]);
            }
        }
        return imageUrlList;
    }

    /**
     * A null or empty list leaves imageUrls as it was; only a non-empty list replaces it with its
     * JSON form. Unlike setSketchArray, this setter therefore never clears the field.
     */
    public void setImageUrlList(List<PollingPointFile> imageUrlList) throws JSONException {
        if (imageUrlList == null || imageUrlList.size() == 0) {
        } else {
            this.imageUrls = JSONHelper.toJSON(imageUrlList);
        }
    }

    public String getVideoUrls() {
        return videoUrls;
    }

    public void setVideoUrls(String videoUrls) {
        this.videoUrls = videoUrls;
    }

    /**
     * Builds the video list the same way as getImageUrlList, returning null for stored text that
     * StringUtil.isEmpey reports.
     */
    public ArrayList<PollingPointFile> getVideoUrlList() {
        ArrayList videoUrlList = null;
        if (StringUtil.isEmpey(videoUrls)) {
            videoUrlList = null;
        } else {
            videoUrlList = new ArrayList<PollingPointFile>();
            PollingPointFile[] tmpVideoUrls = JSONHelper.parseArray(this.videoUrls, PollingPointFile.class);
            for (int i = 0; i < tmpVideoUrls.length; i++) {
                videoUrlList.add(tmpVideoUrls[i]);
            }
        }
        return videoUrlList;
    }

    /**
     * A null or empty list leaves videoUrls unchanged; a non-empty list overwrites it with JSON.
     */
    public void setVideoUrlList(List<PollingPointFile> videoUrlList) throws JSONException {
        if (videoUrlList == null || videoUrlList.size() == 0) {
        } else {
            this.videoUrls = JSONHelper.toJSON(videoUrlList);
        }
    }

    public void setPtGeo(Envelope ptGeo) {
        PtGeo = ptGeo;
    }

    public Envelope getPtGeo() {
        return PtGeo;
    }

    public void setIsChecked(String isChecked) {
        this.isChecked = isChecked;
    }

    public String getIsChecked() {
        return isChecked;
    }

    public void setProperties(HashMap<String, Object> properties) {
        this.properties = properties;
    }

    public HashMap<String, Object> getProperties() {
        return properties;
    }

    public Map getDetail() {
        return detail;
    }

    public void setDetail(Map detail) {
        this.detail = detail;
    }

    public void setPollingType(String pollingType) {
        this.pollingType = pollingType;
    }

    public String getPollingType() {
        return pollingType;
    }
}
