/*
 * Serializable bean for a route plan and its list of MakePlanPoint entries, so the whole plan can
 * be passed between components. Identity rests on the stored row id alone, because equals and
 * hashCode look at nothing else. Schedule and route fields such as year, week, tracks and xcds
 * have setters only, so they can be filled in but not read back through this class.
 */
package com.lorrilia.gispolling.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 巡检路线: a route plan drawn on the map, stored in tb_make_polling_plan, with its points.
 */
public class MakePollingPlans implements Serializable {
    /**
     * Set explicitly, so the serialized form does not depend on a computed version.
     */
    private static final long serialVersionUID = 1L;
    /**
     * tb_make_polling_plan _id
     */
    private int id;
    private String name;
    private String olId;
    private String area;
    private String unit;
    private String startTime;
    private String endTime;
    private int inspectType;
    /**
     * PollingStates value
     */
    private int status;
    private String year;
    private String season;
    private String month;
    private String week;
    private String frequency;
    private String type;
    private String desc;
    private String tracks;
    private String xcds;
    private int createAt;
    /**
     * Starts empty, so a plan built in code has a list to add points to without calling the
     * setter.
     */
    private List<MakePlanPoint> inspectPoints = new ArrayList<MakePlanPoint>();

    /**
     * The same stored plan (same _id).
     */
    @Override
    public boolean equals(Object o) {
        // Compares id only. Two plans with the same id are equal whatever their other fields hold.
        // Two plans not yet given an id (both 0) are also equal, so a HashSet keeps just one of
        // them.
        return o instanceof MakePollingPlans && ((MakePollingPlans) o).id == id;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, which stays consistent with equals.
        return id;
    }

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

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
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

    public int getInspectType() {
        return inspectType;
    }

    public void setInspectType(int inspectType) {
        this.inspectType = inspectType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setSeason(String season) {
        this.season = season;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setTracks(String tracks) {
        this.tracks = tracks;
    }

    public void setXcds(String xcds) {
        this.xcds = xcds;
    }

    public void setCreateAt(int createAt) {
        this.createAt = createAt;
    }

    public List<MakePlanPoint> getInspectPoints() {
        return inspectPoints;
    }

    public void setInspectPoints(List<MakePlanPoint> inspectPoints) {
        // Stores the given list itself, not a copy, so the caller and the plan share it. Passing
        // null replaces the empty default.
        this.inspectPoints = inspectPoints;
    }
}
