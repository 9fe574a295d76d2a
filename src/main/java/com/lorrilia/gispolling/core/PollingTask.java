/*
 * Plain bean for one stored inspection task and its PollingPoint items, with getter and setter
 * pairs for the scalar fields.
 */
package com.lorrilia.gispolling.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 巡查任务 as logic/PollingStorage keeps it in tb_polling (older name of
 * org.dalnono.leas.entity.PollingTask).
 */
public class PollingTask {
    private int id;
    private String name;
    private String olId;
    private String pollingType;
    private int status;
    private String startTime;
    private String endTime;
    /**
     * local and hasEdit are plain flags that stay false until set.
     */
    private boolean local;
    private boolean hasEdit;
    private String tracks;
    /**
     * Same xcds JSON text as PollingPlan's, kept unparsed.
     */
    private String xcds;
    /**
     * Inspection type as an int, unlike PollingPlan's text.
     */
    private int inspectType;
    private String uuid;
    /**
     * Starts empty and has no setter, so the list is filled in place through getItems, and the
     * same list object lasts for the task's whole life.
     */
    private List<PollingPoint> items = new ArrayList<PollingPoint>();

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

    public String getPollingType() {
        return pollingType;
    }

    public void setPollingType(String pollingType) {
        this.pollingType = pollingType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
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

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isHasEdit() {
        return hasEdit;
    }

    public void setHasEdit(boolean hasEdit) {
        this.hasEdit = hasEdit;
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

    public int getInspectType() {
        return inspectType;
    }

    public void setInspectType(int inspectType) {
        this.inspectType = inspectType;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public List<PollingPoint> getItems() {
        // Returns the live list, not a copy, so the caller's additions and removals change the
        // task.
        return items;
    }
}
