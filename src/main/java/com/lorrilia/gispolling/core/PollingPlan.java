/*
 * Plain bean for one stored inspection plan: its id, name, area, period, schedule, unit,
 * description and route data, each with a getter and a setter except createAt.
 */
package com.lorrilia.gispolling.core;

/**
 * 巡查计划 as logic/PollingStorage keeps it in tb_polling_plan (older name of
 * org.dalnono.leas.entity.PollingPlan).
 */
public class PollingPlan {
    /**
     * Numeric row id of the stored plan. Unlike MakePollingPlans, equality here is the default
     * object identity.
     */
    private int id;
    private String name;
    private String olId;
    private String area;
    private String startTime;
    private String endTime;
    /**
     * The inspection type is kept as text in this class, while MakePollingPlans and PollingTask
     * keep it as an int.
     */
    private String inspectType;
    private String year;
    /**
     * year, season, month, week and frequency are all text, so this class enforces no range on
     * them.
     */
    private String season;
    private String month;
    private String week;
    private String frequency;
    private String type;
    private String unit;
    private String desc;
    /**
     * Route data kept as one text value; this class does not parse it.
     */
    private String tracks;
    /**
     * Inspection points as JSON text in the [{name, proId}] shape that JPoint describes. They are
     * stored as text and not parsed here.
     */
    private String xcds;
    /**
     * Setter only, so the value can be filled in but not read back through this class.
     */
    private int createAt;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOlId() {
        return olId;
    }

    public void setOlId(String olId) {
        this.olId = olId;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getInspectType() {
        return inspectType;
    }

    public void setInspectType(String inspectType) {
        this.inspectType = inspectType;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getSeason() {
        return season;
    }

    public void setSeason(String season) {
        this.season = season;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTracks() {
        return tracks;
    }

    public void setTracks(String tracks) {
        this.tracks = tracks;
    }

    public String getXcds() {
        return xcds;
    }

    public void setXcds(String xcds) {
        this.xcds = xcds;
    }

    public void setCreateAt(int createAt) {
        this.createAt = createAt;
    }
}
