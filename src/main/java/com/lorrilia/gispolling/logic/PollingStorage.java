/*
 * Persists inspection tasks, their points, inspection plans and plan-making records in a local
 * SQLite database obtained through DBHelper, and reads them back as model objects. Each public
 * method opens its own handle through getDB, works on it (writes inside a transaction) and closes
 * it before returning, so no connection is held between calls. Writes map model fields to
 * ContentValues through the private parse helpers. Reads run raw SQL with ? placeholders from
 * makePlaceholders and rebuild objects with the parseCursorTo helpers; the task and plan helpers
 * depend on the tables' column order.
 */
package com.lorrilia.gispolling.logic;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorrilia.gispolling.core.MakePollingPlans;
import com.lorrilia.gispolling.core.PollingPlan;
import com.lorrilia.gispolling.core.PollingPoint;
import com.lorrilia.gispolling.core.PollingStates;
import com.lorrilia.gispolling.core.PollingTask;
import com.lorrilia.gispolling.util.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 巡查信息存储
 */
public class PollingStorage {
    private final String TAG = "PollingStorage";
    private DBHelper dbHelper;
    /**
     * Supplies the Context that DBHelper.getDb needs to open the database.
     */
    private Activity activity;

    public PollingStorage(Activity act) {
        this.activity = act;
        dbHelper = new DBHelper();
    }

    /**
     * Returns a new handle from DBHelper, or null when getDb throws. The caller owns the handle
     * and closes it.
     */
    public SQLiteDatabase getDB() {
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getDb(activity);

        } catch (Exception e) {
        }

        return database;
    }

    /**
     * Stores a task and its points in one transaction. Returns the new tb_polling row id, or -1
     * when the task insert, a point insert or anything else in the transaction fails.
     */
    public long insertPO(PollingTask polling) {

        if (polling == null) {
            throw new NullPointerException();
        }

        long ret = -1;

        SQLiteDatabase db = getDB();
        db.beginTransaction();
        try {

            ContentValues cv = parseContentValue(polling);
            ret = db.insert("tb_polling", null, cv);
            if (ret == -1) {
                // no task row: no points are inserted for it
                return ret;
            }

            for (PollingPoint point : polling.getItems()) {
                // Each point is tied to its task through poId, which is set to the new task row
                // id; deletePolling later removes points by this same id.
                point.setPoId((int) ret);
                long pointInserted = db.insert("tb_polling_point", null, PollingPointStorage.parseContentValue(point));
                if (pointInserted == -1) {
                    // 巡查点插入失败时不提交事务
                    Log.e(TAG, "插入巡查点时失败！ :" + point.getName());
                    return pointInserted;
                }
            }

            db.setTransactionSuccessful();
            Log.v(TAG, "insertPO :" + polling.getName());

        } catch (Exception e) {
            // the transaction is rolled back, so the task row id no longer exists
            ret = -1;
        } finally {
            // Commits only if setTransactionSuccessful ran. Both early returns skip it, so the
            // task row and any points already inserted are rolled back.
            db.endTransaction();
            db.close();
        }

        return ret;
    }

    /**
     * Inserts one plan-making record in its own transaction. It returns the row id from
     * SQLiteDatabase.insert, which is -1 when the insert fails.
     */
    public long insertMakePlans(MakePollingPlans mpp) {

        if (mpp == null) {
            throw new NullPointerException();
        }

        long ret = -1;

        SQLiteDatabase db = getDB();
        db.beginTransaction();
        try {
            ContentValues cv = parseContentMakePlan(mpp);
            ret = db.insert("tb_make_polling_plan", null, cv);

            db.setTransactionSuccessful();
            Log.v(TAG, "insertMakePlans :" + mpp.getName());

        } catch (Exception e) {
        } finally {
            db.endTransaction();
            db.close();
        }

        return ret;
    }

    public boolean insertPOs(List<PollingTask> posList) {
        // No ids to delete, so this only inserts.
        return insertPOs(posList, null);
    }

    /**
     * Deletes the tb_polling rows whose _id is in toDeletePos, then inserts every task in posList,
     * all in one transaction. Only task rows are written, not their points. A failed insert
     * returns false, and because endTransaction then rolls back, the deletes are undone too. An
     * empty posList with no ids still commits and returns true.
     */
    public boolean insertPOs(List<PollingTask> posList, List<Integer> toDeletePos) {

        boolean result = false;

        if (posList == null) {
            throw new NullPointerException();
        }

        SQLiteDatabase db = getDB();
        db.beginTransaction();
        try {

            // 处理删除
            if (toDeletePos != null && toDeletePos.size() > 0) {
                for (int i = 0; i < toDeletePos.size(); i++) {
                    String[] args = {String.valueOf(toDeletePos.get(i))};
                    db.delete("tb_polling", "_id = ?", args);
                }
            }

            for (PollingTask polling : posList) {
                ContentValues cv = parseContentValue(polling);
                if (db.insert("tb_polling", null, cv) == -1) {
                    return false;
                }
            }

            db.setTransactionSuccessful();
            Log.v(TAG, "delete count:" + (toDeletePos == null ? 0 : toDeletePos.size()));
            Log.v(TAG, "insertPOs success. count:" + posList.size());
            result = true;

        } catch (Exception e) {
        } finally {
            db.endTransaction();
            db.close();
        }

        return result;
    }

    /**
     * Mirrors insertPOs for tb_polling_plan. It deletes by _id, inserts each plan, and rolls back
     * both steps when any insert returns -1.
     */
    public boolean insertPlanPOs(List<PollingPlan> posList, List<Integer> toDeletePos) {

        boolean result = false;

        if (posList == null) {
            throw new NullPointerException();
        }

        SQLiteDatabase db = getDB();
        db.beginTransaction();
        try {

            // 处理删除
            if (toDeletePos != null && toDeletePos.size() > 0) {
                for (int i = 0; i < toDeletePos.size(); i++) {
                    String[] args = {String.valueOf(toDeletePos.get(i))};
                    db.delete("tb_polling_plan", "_id = ?", args);
                }
            }

            for (PollingPlan plan : posList) {
                ContentValues cv = parseContentValuePlan(plan);
                if (db.insert("tb_polling_plan", null, cv) == -1) {
                    return false;
                }
            }

            db.setTransactionSuccessful();
            Log.v(TAG, "delete count:" + (toDeletePos == null ? 0 : toDeletePos.size()));
            Log.v(TAG, "insertPlanPOs success. count:" + posList.size());
            result = true;

        } catch (Exception e) {
        } finally {
            db.endTransaction();
            db.close();
        }

        return result;
    }

    /**
     * Keys must match tb_polling_plan column names. createAt is not written here.
     */
    private ContentValues parseContentValuePlan(PollingPlan plan) {
        ContentValues cv = new ContentValues();

        cv.put("name", plan.getName());
        cv.put("olId", plan.getOlId());
        cv.put("area", plan.getArea());
        cv.put("startTime", plan.getStartTime());
        cv.put("endTime", plan.getEndTime());
        cv.put("inspectType", plan.getInspectType());
        cv.put("year", plan.getYear());
        cv.put("season", plan.getSeason());
        cv.put("month", plan.getMonth());
        cv.put("week", plan.getWeek());
        cv.put("frequency", plan.getFrequency());
        cv.put("type", plan.getType());
        cv.put("unit", plan.getUnit());
        cv.put("desc", plan.getDesc());
        cv.put("tracks", plan.getTracks());
        cv.put("xcds", plan.getXcds());

        return cv;
    }

    /**
     * isLocal and hasEdit are stored from booleans, and parseCursorToPolling reads them back as
     * integers compared with 1. The row _id is left for SQLite to assign.
     */
    private ContentValues parseContentValue(PollingTask polling) {
        ContentValues cv = new ContentValues();

        cv.put("name", polling.getName());
        cv.put("olId", polling.getOlId());
        cv.put("startTime", polling.getStartTime());
        cv.put("endTime", polling.getEndTime());
        cv.put("pollingType", polling.getPollingType());
        cv.put("Status", polling.getStatus());
        cv.put("isLocal", polling.isLocal());
        cv.put("hasEdit", polling.isHasEdit());
        cv.put("tracks", polling.getTracks());
        cv.put("xcds", polling.getXcds());
        cv.put("inspectType", polling.getInspectType());
        cv.put("uuid", polling.getUuid());

        return cv;
    }

    /**
     * The status written here is the value that findMakePollings filters on.
     */
    private ContentValues parseContentMakePlan(MakePollingPlans mpp) {
        ContentValues cv = new ContentValues();

        cv.put("name", mpp.getName());
        cv.put("inspectType", mpp.getInspectType());
        cv.put("unit", mpp.getUnit());
        cv.put("area", mpp.getArea());
        cv.put("inspectType", mpp.getInspectType());
        cv.put("startTime", mpp.getStartTime());
        cv.put("endTime", mpp.getEndTime());
        cv.put("status", mpp.getStatus());

        return cv;
    }

    /**
     * 获取已上报的week前
     *
     * @return
     */
    public List<PollingTask> findReportedInWeekPollingTasks() {

        List<PollingTask> list;
        SQLiteDatabase db = null;

        try {
            // Only rows whose status equals the Reported state value, passed as a bound string
            // argument.
            String[] selectionArgs = new String[]{String.valueOf(PollingStates.Reported.getValue())};

            db = getDB();
            // Keeps tasks whose endTime falls on or after the start of the day eight days before
            // today, in local time. datetime(endTime) is compared as text with the date string, so
            // endTime must be in a form SQLite's datetime accepts. Example: run at any hour on day
            // D, the bound is midnight at the start of D-8, so a task ending at D-8 00:00 is kept
            // and one ending on D-9 is dropped.
            String sql = "select * from tb_polling where status = ? and datetime(" +
                    "endTime) >= date" +
                    "('now', 'localtime', '-8 day', 'start of day') order by _id desc";
            Cursor cursor = db.rawQuery(sql, selectionArgs);

            list = parseCursorToPolling(cursor);
            db.close();
        } catch (Exception e) {
            // On any exception the handle is closed and an empty list is returned instead of an
            // error.
            if (db != null) {
                db.close();
            }

            list = new ArrayList<>();
        }

        return list;
    }

    /**
     * 按状态获取巡查任务
     *
     * @return
     */
    public List<PollingTask> findPollings(List<Integer> states) {

        List<PollingTask> list;
        SQLiteDatabase db = null;

        try {

            db = getDB();

            // states must be non-empty, because makePlaceholders throws for zero and the catch
            // then returns an empty list. A null states also ends in that catch.
            String[] selectionArgs = new String[states.size()];

            String statusStr = "";

            for (int i = 0; i < states.size(); i++) {
                selectionArgs[i] = String.valueOf(states.get(i));
                statusStr += "," + String.valueOf(states.get(i));
            }

            if (statusStr.length() > 1) {
                statusStr = statusStr.substring(1);
            }

            // Builds one ? per state, newest _id first. For example, states [1, 3] gives "status
            // in ( ?,? )" with args {"1","3"}.
            String sql = "select * from tb_polling where status in ( " + makePlaceholders(selectionArgs.length)
                            + " )  order by _id desc";
            Cursor cursor = db.rawQuery(sql, selectionArgs);

            list = parseCursorToPolling(cursor);
            db.close();

        } catch (Exception e) {
            if (db != null) {
                db.close();
            }

            list = new ArrayList<>();
        }

        return list;
    }

    public List<MakePollingPlans> findMakePollings(List<Integer> states) {

        List<MakePollingPlans> list;
        SQLiteDatabase db = null;

        try {

            db = getDB();
            // Uses the same placeholder pattern as findPollings. A status that Integer.parseInt
            // cannot read makes parseCursorToMakePlan throw, so the whole call returns an empty
            // list.
            String[] selectionArgs = new String[states.size()];
            for (int i = 0; i < states.size(); i++) {
                selectionArgs[i] = String.valueOf(states.get(i));
            }
            String sql = "select * from tb_make_polling_plan where status in ( "
                            + makePlaceholders(selectionArgs.length)
                            + " )  order by _id desc";
            Cursor cursor = db.rawQuery(sql, selectionArgs);

            list = parseCursorToMakePlan(cursor);
            db.close();
        } catch (Exception e) {
            if (db != null) {
                db.close();
            }

            list = new ArrayList<>();
        }

        return list;
    }

    public List<PollingTask> findPollingsByOlIds(List<String> olIds) {

        List<PollingTask> list = null;
        // Null or empty olIds returns null rather than an empty list. There is no catch here, so
        // database errors reach the caller.
        if (olIds != null && olIds.size() != 0) {

            SQLiteDatabase db = getDB();

            String[] selectionArgs = new String[olIds.size()];
            for (int i = 0; i < olIds.size(); i++) {
                selectionArgs[i] = olIds.get(i);
            }
            String sql = "select * from tb_polling where olId in ( "
                    + makePlaceholders(selectionArgs.length)
                    + " )  order by _id desc";
            Cursor cursor = db.rawQuery(sql, selectionArgs);

            list = parseCursorToPolling(cursor);
            db.close();
        }
        return list;
    }

    /**
     * 根据ID获取巡查信息
     *
     * @param id
     * @return
     */
    public PollingTask findPollingById(String id) {
        SQLiteDatabase db = getDB();

        String[] selectionArgs = new String[]{
                id};
        String sql = "select * from tb_polling where _id = ?";
        Cursor cursor = db.rawQuery(sql, selectionArgs);

        List<PollingTask> pos = parseCursorToPolling(cursor);
        db.close();
        // Returns null both when no row matches and when more than one row has this _id.
        return (pos != null && pos.size() == 1 ? pos.get(0) : null);
    }

    /**
     * 获取全部巡检计划信息
     *
     * @return
     */
    public List<PollingPlan> findPollingPlans() {
        SQLiteDatabase db = getDB();

        // No filter: every plan, newest createAt first.
        String sql = "select * from tb_polling_plan order by createAt desc";
        Cursor cursor = db.rawQuery(sql, null);

        List<PollingPlan> pos = parseCursorToPollingPlan(cursor);
        db.close();
        return pos;
    }

    /**
     * 根据巡检计划olid集合，获取满足条件的巡检计划信息
     *
     * @return
     */
    public List<PollingPlan> findPollingPlansByOlIds(List<String> olIds) {

        List<PollingPlan> list = null;
        // Same contract as findPollingsByOlIds: null for null or empty input, and errors
        // propagate.
        if (olIds != null && olIds.size() != 0) {

            SQLiteDatabase db = getDB();

            String[] selectionArgs = new String[olIds.size()];
            for (int i = 0; i < olIds.size(); i++) {
                selectionArgs[i] = olIds.get(i);
            }
            String sql = "select * from tb_polling_plan where olId in ( "
                    + makePlaceholders(selectionArgs.length)
                    + " )  order by _id desc";
            Cursor cursor = db.rawQuery(sql, selectionArgs);

            list = parseCursorToPollingPlan(cursor);
            db.close();
        }
        return list;
    }

    private List<PollingTask> parseCursorToPolling(Cursor cursor) {
        List<PollingTask> pos = new ArrayList<PollingTask>();

        while (cursor.moveToNext()) {
            PollingTask po = new PollingTask();

            // Reads by position, so select * must return _id, name, olId, pollingType, status,
            // startTime, endTime, isLocal, hasEdit, tracks, xcds, inspectType in that order.
            po.setId(cursor.getInt(0));
            po.setName(cursor.getString(1));
            po.setOlId(cursor.getString(2));
            po.setPollingType(cursor.getString(3));
            po.setStatus(cursor.getInt(4));
            po.setStartTime(cursor.getString(5));
            po.setEndTime(cursor.getString(6));
            po.setLocal(cursor.getInt(7) == 1);
            po.setHasEdit(cursor.getInt(8) == 1);
            po.setTracks(cursor.getString(9));
            po.setXcds(cursor.getString(10));
            po.setInspectType(cursor.getInt(11));

            // uuid is read only when a row has exactly 13 columns; otherwise the task's uuid stays
            // unset.
            if (cursor.getColumnCount() == 13) {
                po.setUuid(cursor.getString(12));
            }

            pos.add(po);
        }

        return pos;
    }

    private List<PollingPlan> parseCursorToPollingPlan(Cursor cursor) {
        List<PollingPlan> pos = new ArrayList<PollingPlan>();

        while (cursor.moveToNext()) {
            PollingPlan po = new PollingPlan();
            // Positional read. The tb_polling_plan order must be _id, name, olId, area, startTime,
            // endTime, year, inspectType, season, month, week, frequency, type, unit, desc,
            // tracks, xcds, createAt. Inserts use column names, so they do not depend on this
            // order.
            po.setId(cursor.getInt(0));
            po.setName(cursor.getString(1));
            po.setOlId(cursor.getString(2));
            po.setArea(cursor.getString(3));
            po.setStartTime(cursor.getString(4));
            po.setEndTime(cursor.getString(5));
            po.setYear(cursor.getString(6));
            po.setInspectType(cursor.getString(7));
            po.setSeason(cursor.getString(8));
            po.setMonth(cursor.getString(9));
            po.setWeek(cursor.getString(10));
            po.setFrequency(cursor.getString(11));
            po.setType(cursor.getString(12));
            po.setUnit(cursor.getString(13));
            po.setDesc(cursor.getString(14));
            po.setTracks(cursor.getString(15));
            po.setXcds(cursor.getString(16));
            po.setCreateAt(cursor.getInt(17));
            pos.add(po);
        }

        return pos;
    }

    private List<MakePollingPlans> parseCursorToMakePlan(Cursor cursor) {
        List<MakePollingPlans> mpps = new ArrayList<MakePollingPlans>();

        while (cursor.moveToNext()) {
            MakePollingPlans mpp = new MakePollingPlans();

            // Looks each column up by name, so the column order of tb_make_polling_plan does not
            // matter here.
            mpp.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            mpp.setName(cursor.getString(cursor.getColumnIndex("name")));
            mpp.setOlId(cursor.getString(cursor.getColumnIndex("olId")));
            mpp.setArea(cursor.getString(cursor.getColumnIndex("area")));
            mpp.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
            mpp.setEndTime(cursor.getString(cursor.getColumnIndex("endTime")));
            mpp.setStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("status"))));

            mpp.setYear(cursor.getString(cursor.getColumnIndex("year")));
            mpp.setInspectType(cursor.getInt(cursor.getColumnIndex("inspectType")));
            mpp.setSeason(cursor.getString(cursor.getColumnIndex("season")));
            mpp.setMonth(cursor.getString(cursor.getColumnIndex("month")));
            mpp.setWeek(cursor.getString(cursor.getColumnIndex("week")));
            mpp.setFrequency(cursor.getString(cursor.getColumnIndex("frequency")));
            mpp.setType(cursor.getString(cursor.getColumnIndex("type")));
            mpp.setUnit(cursor.getString(cursor.getColumnIndex("unit")));
            mpp.setDesc(cursor.getString(cursor.getColumnIndex("desc")));
            mpp.setTracks(cursor.getString(cursor.getColumnIndex("tracks")));
            mpp.setXcds(cursor.getString(cursor.getColumnIndex("xcds")));
            mpp.setCreateAt(cursor.getInt(cursor.getColumnIndex("createAt")));

            mpps.add(mpp);
        }

        return mpps;
    }

    private String makePlaceholders(int len) {
        if (len < 1) {

            // It will lead to an invalid query anyway ..
            throw new RuntimeException("没有占位符");
        } else {
            // The capacity len*2-1 fits exactly: len 3 gives "?,?,?", which is five characters.
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    protected String[] getColumns() {
        // A new array on each call, holding four tb_polling column names.
        String[] columns = {"_id", "name", "pollingType", "status"};

        return columns;
    }

    /**
     * Writes only name, pollingType, Status, endTime and tracks for the row whose _id equals
     * polling.getId(); other columns keep their stored values. Returns true only when exactly one
     * row changed, so an unknown id or an exception before the update returns false.
     */
    public boolean updatePolling(PollingTask polling) {
        boolean success = true;

        SQLiteDatabase db = getDB();
        db.beginTransaction();

        int rows = 0;

        try {
            ContentValues cv = new ContentValues();
            cv.put("name", polling.getName());
            cv.put("pollingType", polling.getPollingType());
            cv.put("Status", polling.getStatus());
            cv.put("endTime", polling.getEndTime());
            cv.put("tracks", polling.getTracks());

            String[] args = new String[]{String.valueOf(polling.getId())};

            rows = db.update("tb_polling", cv, "_id = ?", args);

            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
            db.close();
        }

        Log.v(TAG, "updatePolling  rows:" + rows);
        return (rows != 1 ? false : success);
    }

    /**
     * Same pattern as updatePolling for tb_make_polling_plan. It edits name, inspectType, area,
     * unit, both times and Status, and is true only when exactly one row is updated.
     */
    public boolean updateMakePlan(MakePollingPlans theMakePlan) {
        boolean success = true;

        SQLiteDatabase db = getDB();
        db.beginTransaction();

        int rows = 0;

        try {
            ContentValues cv = new ContentValues();
            cv.put("name", theMakePlan.getName());
            cv.put("inspectType", theMakePlan.getInspectType());
            cv.put("area", theMakePlan.getArea());
            cv.put("unit", theMakePlan.getUnit());
            cv.put("startTime", theMakePlan.getStartTime());
            cv.put("endTime", theMakePlan.getEndTime());
            cv.put("Status", theMakePlan.getStatus());

            String[] args = new String[]{String.valueOf(theMakePlan.getId())};

            rows = db.update("tb_make_polling_plan", cv, "_id = ?", args);

            db.setTransactionSuccessful();

        } catch (Exception e) {
        } finally {
            db.endTransaction();
            db.close();
        }

        Log.v(TAG, "updateMakePlan  rows:" + rows);
        return (rows != 1 ? false : success);
    }

    /**
     * Removes the task row and every tb_polling_point row whose poId is the task id, using the
     * same argument for both, in one transaction. Success depends only on exactly one task row
     * being deleted. The point count is only logged, so a task without points still returns true.
     */
    public boolean deletePolling(PollingTask polling) {
        boolean success = true;

        SQLiteDatabase db = getDB();
        db.beginTransaction();

        int rows = 0;
        int pointRows = 0;

        try {

            String[] args = new String[]{String.valueOf(polling.getId())};

            rows = db.delete("tb_polling", "_id = ?", args);
            pointRows = db.delete("tb_polling_point", "poId = ?", args);

            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
            db.close();
        }

        Log.v(TAG, "deletePolling  rows:" + rows);
        Log.v(TAG, "deletePollingPoint  pointRows:" + pointRows);
        return (rows != 1 ? false : success);
    }

    /**
     * Same as deletePolling, for tb_make_polling_plan and its tb_make_plan_point rows linked by
     * poId.
     */
    public boolean deleteMakePlan(MakePollingPlans theMakePlan) {
        boolean success = true;

        SQLiteDatabase db = getDB();
        db.beginTransaction();

        int rows = 0;
        int pointRows = 0;

        try {

            String[] args = new String[]{String.valueOf(theMakePlan.getId())};

            rows = db.delete("tb_make_polling_plan", "_id = ?", args);
            pointRows = db.delete("tb_make_plan_point", "poId = ?", args);

            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
            db.close();
        }

        Log.v(TAG, "deletePolling  rows:" + rows);
        Log.v(TAG, "deletePollingPoint  pointRows:" + pointRows);
        return (rows != 1 ? false : success);
    }

}
