/*
 * Passes each save, delete, update and lookup of polling points and make-plan points straight
 * through to a PollingPointStorage created for the given activity, returning whatever the storage
 * returns.
 */
package com.lorrilia.gispolling.logic;

import android.app.Activity;

import com.lorrilia.gispolling.core.MakePlanPoint;
import com.lorrilia.gispolling.core.PollingPoint;

import java.util.List;

public class PollingPointManager {

    private Activity act;
    private PollingPointStorage storage;

    public PollingPointManager(Activity act) {
        this.act = act;
        this.storage = new PollingPointStorage(act);
    }

    /**
     * 保存巡查点
     */
    public boolean savePollingPoint(PollingPoint point) {
        return storage.insertPollingPoint(point);
    }

    /**
     * Unlike savePollingPoint, this returns the long result from insertMakePlanPoint instead of a
     * boolean.
     */
    public long saveMakePlanPoint(MakePlanPoint mppoint) {
        return storage.insertMakePlanPoint(mppoint);
    }

    public boolean deletePollingPoint(PollingPoint point) {
        return storage.deletePollingPoint(point);
    }

    public boolean deleteMakePlanPoint(MakePlanPoint ppm) {
        return storage.deleteMakePlanPoint(ppm);
    }

    public boolean updatePollingPoint(PollingPoint point) {
        return storage.updatePollingPoint(point);
    }

    public boolean updateMakePlanPoint(MakePlanPoint mppoint) {
        return storage.updateMakePlanPoint(mppoint);
    }

    public PollingPoint getPollingPoint(int poId) {
        return storage.getPollingPoint(poId);
    }

    /**
     * Returns all points stored under poId as a list, while getPollingPoint returns a single
     * point.
     */
    public List<PollingPoint> findPollingPoint(int poId) {
        return storage.findPollingPointsByPoId(poId);
    }

    public List<MakePlanPoint> findMakePlanPoint(int ppmId) {
        return storage.findMakePlanPointsByPoId(ppmId);
    }
}
