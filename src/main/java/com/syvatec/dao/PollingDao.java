/*
 * Persists inspection tasks, their points and inspection plans through ActiveAndroid, with all
 * methods static. Status changes such as pause, report and resume set a PollingStates value on the
 * caller's task and then save it through updatePollingDo, so the object keeps the new status even
 * when the save fails. Tasks are found by a list of states turned into a SQL IN list, by olId
 * lists bound as parameters, or by row id. Multi-row writes and the task delete each run in one
 * transaction and roll back on an exception, returning false.
 */
package com.syvatec.dao;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.lorrilia.gispolling.core.PollingStates;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.dalnono.leas.entity.PollingPlan;
import org.dalnono.leas.entity.PollingPoint;
import org.dalnono.leas.entity.PollingTask;

public class PollingDao {
    /**
     * Shared across calls; only generatePolling uses it, to name new tasks.
     */
    private static Random random = new Random();

    /**
     * Builds an unsaved task in the not-executed state with a fixed inspection type. The name is a
     * random int, so it can be negative (for example "-1045"), and it is not checked for
     * uniqueness.
     */
    public static PollingTask generatePolling() {
        PollingTask polling = new PollingTask();
        polling.setName(String.valueOf(random.nextInt()));
        polling.setPollingType("新增（在建）建设用地巡查");
        polling.setStatus(PollingStates.NotExecute.getValue());
        return polling;
    }

    /**
     * insertPO returns 1 after a committed save and -1 on failure, so true means the task was
     * stored.
     */
    public static boolean savePolling(PollingTask polling) {
        long id = insertPO(polling);
        return id != -1L;
    }

    public static boolean updatePolling(PollingTask polling) {
        return updatePollingDo(polling);
    }

    public static boolean pausePolling(PollingTask polling) {
        polling.setStatus(PollingStates.Paused.getValue());
        return updatePolling(polling);
    }

    /**
     * Delegates to deletePollingDo, which throws for a task without a row id rather than returning
     * false.
     */
    public static boolean deletePolling(PollingTask currentTask) {
        return deletePollingDo(currentTask);
    }

    public static boolean reportPolling(PollingTask polling) {
        polling.setStatus(PollingStates.Reported.getValue());
        return updatePolling(polling);
    }

    public static boolean reportingPolling(PollingTask polling) {
        polling.setStatus(PollingStates.Reporting.getValue());
        return updatePolling(polling);
    }

    public static boolean completeTask(PollingTask polling) {
        polling.setStatus(PollingStates.CompleteUnReport.getValue());
        return updatePolling(polling);
    }

    public static boolean resumePolling(PollingTask polling) {
        polling.setStatus(PollingStates.Executing.getValue());
        return updatePolling(polling);
    }

    /**
     * Unnamed plans are named first, then insertPlanPOs stores each plan whose olId has no row. An
     * insert error shows as a false result rather than an exception.
     */
    public static boolean saveOnlinePlans(List<PollingPlan> posList) throws Exception {
        Calendar c = Calendar.getInstance(Locale.CHINA);
        for (int i = 0; i < posList.size(); i++) {
            PollingPlan po = posList.get(i);
            if (po.getmName() == null || "".equals(po.getmName())) {
                // Month, day and hour, two digits each: 5 March at 14:00 gives "巡查计划030514".
                // The calendar is read once, so every unnamed plan in one call gets the same name.
                po.setmName("巡查计划" + String.format("%02d%02d%02d", c.get(Calendar.MONTH) + 1,
                        c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY)));
            }
        }
        List<Long> toDeletePos = new ArrayList<>();
        return insertPlanPOs(posList, toDeletePos);
    }

    /**
     * Tasks that are Paused or Reporting are left out of this list.
     */
    public static List<PollingTask> findPollings() {
        List<Integer> states = new ArrayList<>();
        states.add(PollingStates.NotExecute.getValue());
        states.add(PollingStates.Executing.getValue());
        states.add(PollingStates.CompleteUnReport.getValue());
        states.add(PollingStates.Reported.getValue());
        return findPollings(states);
    }

    /**
     * id must be a decimal row id; a non-numeric string makes Long.parseLong throw
     * NumberFormatException.
     */
    public static PollingTask findPolling(String id) {
        return findPollingById(id);
    }

    public static PollingTask findPolling(long id) {
        return PollingTask.load(PollingTask.class, id);
    }

    public static List<PollingTask> findUnCompletedPollings() {
        List<Integer> states = new ArrayList<>();
        states.add(PollingStates.NotExecute.getValue());
        states.add(PollingStates.Executing.getValue());
        return findPollings(states);
    }

    public static List<PollingTask> findCompleteUnReportPollings() {
        List<Integer> states = new ArrayList<>();
        states.add(PollingStates.CompleteUnReport.getValue());
        return findPollings(states);
    }

    public static List<PollingTask> findInReportingPollings() {
        List<Integer> states = new ArrayList<>();
        states.add(PollingStates.Reporting.getValue());
        return findPollings(states);
    }

    /**
     * Moves every task in Reporting back to CompleteUnReport. True only says the loop finished,
     * because the false results of completeTask are not checked.
     */
    public static boolean resetReportPollings() {
        boolean suc = false;
        try {
            List<PollingTask> tasks = findInReportingPollings();
            for (PollingTask pollingTask : tasks) {
                completeTask(pollingTask);
            }
            suc = true;
        } catch (Exception ex) {

        }
        return suc;
    }

    public static List<PollingTask> findReportedPollings() {
        List<Integer> states = new ArrayList<>();
        states.add(PollingStates.Reported.getValue());
        return findPollings(states);
    }

    /**
     * The point must carry a task object, or task.getId() throws NullPointerException. When that
     * task has no row id and the point holds a non-zero mPoId, the stored task with that id
     * replaces it. Otherwise the point is saved with the task it already has.
     */
    public static boolean savePollingPoint(PollingPoint point) {
        PollingTask task = point.getmPollingTask();
        if (task.getId() == null) {
            if (point.getmPoId() != 0) {
                task = findPollingById(point.getmPoId());
                point.setmPollingTask(task);
            }
        }
        point.save();
        return point.getId() != -1L;
    }

    /**
     * Any exception from delete is swallowed and reported only as false.
     */
    public static boolean deletePollingPoint(PollingPoint point) {
        boolean suc = false;
        try {
            point.delete();
            suc = true;
        } catch (Exception ex) {

        }
        return suc;
    }

    public static boolean updatePollingPoint(PollingPoint point) {
        return savePollingPoint(point);
    }

    public static PollingPoint getPollingPoint(int id) {
        return PollingPoint.load(PollingPoint.class, id);
    }

    public static PollingPoint getPollingPoint(long id) {
        return PollingPoint.load(PollingPoint.class, id);
    }

    public static List<PollingPoint> findPollingPoint(long poId) {
        // poId is narrowed to int before it is bound against po_id, so a value above
        // Integer.MAX_VALUE wraps; for example, 2147483648 becomes -2147483648.
        int id = (int) poId;
        return new Select().from(PollingPoint.class).where(" po_id = ?", id).execute();
    }

    /**
     * 巡查计划插入
     */
    private static boolean insertPlanPOs(List<PollingPlan> posList, List<Long> toDeletePos) {
        if (posList == null) throw new NullPointerException();
        ActiveAndroid.beginTransaction();
        try {
            for (PollingPlan plan : posList) {
                // Plans whose olId already has a row are skipped, not updated, so new values for
                // an existing olId are not written.
                PollingPlan dbPlan = getPollingPlanByOlId(plan.getmOlId());
                if (dbPlan == null) {
                    plan.save();
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception ex) {
            // finally still runs after this return, and endTransaction without the success mark
            // rolls back every plan saved in this call.
            return false;
        } finally {
            ActiveAndroid.endTransaction();
        }
        return true;
    }

    /**
     * 根据olID 获取匹配的PollingPlan POJO
     */
    private static PollingPlan getPollingPlanByOlId(String olId) {
        return new Select().from(PollingPlan.class).where(" olId = ?", olId).executeSingle();
    }

    /**
     * 巡查任务插入
     *
     * @param polling
     * @return -1 -- 表示错误
     * <p/>
     * 1 表示成功
     */
    private static long insertPO(PollingTask polling) {
        if (polling == null) throw new NullPointerException();
        ActiveAndroid.beginTransaction();
        try {
            // Saves only the task row; its points are not written here, unlike insertPOs.
            polling.save();
            polling.getItems();
            ActiveAndroid.setTransactionSuccessful();
            return 1L;
        } catch (Exception ex) {
            ex.getLocalizedMessage();
            return -1L;
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * 巡查任务插入
     */
    private static boolean insertPOs(List<PollingTask> posList) {
        return insertPOs(posList, null);
    }

    /**
     * 巡查任务插入
     *
     * @param toDeletePos 待删除id列表
     */
    private static boolean insertPOs(List<PollingTask> posList, List<Integer> toDeletePos) {
        if (posList == null) throw new NullPointerException();
        ActiveAndroid.beginTransaction();
        try {
            // Listed tasks are removed together with their points first, inside the same
            // transaction, before the new tasks are written.
            if (toDeletePos != null) {
                for (Integer id : toDeletePos) {
                    PollingTask pollingTask = PollingTask.load(PollingTask.class, id);
                    if (pollingTask != null) {
                        deletePoints(pollingTask);
                        pollingTask.delete();
                    }
                }
            }
            for (PollingTask pollingTask : posList) {
                pollingTask.save();
                List<PollingPoint> pollingPoints = pollingTask.getItems();
                // Each point is linked to the task that was just saved, so its foreign key gets
                // the new row id.
                for (PollingPoint pollingPoint : pollingPoints) {
                    pollingPoint.setmPollingTask(pollingTask);
                    pollingPoint.save();
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception ex) {
            return false;
        } finally {
            ActiveAndroid.endTransaction();
        }
        return true;
    }

    private static boolean deletePoints(PollingTask pollingTask) {
        // A task with no row id cannot own stored points, so this throws before a transaction is
        // opened.
        if (pollingTask.getId() == null || pollingTask.getId() == -1L)
            throw new RuntimeException("can't delete points because of the task is not a db object");
        ActiveAndroid.beginTransaction();
        try {
            List<PollingPoint> pollingPoints = pollingTask.getItems();
            for (PollingPoint pollingPoint : pollingPoints) {
                pollingPoint.delete();
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception ex) {
            return false;
        } finally {
            ActiveAndroid.endTransaction();
        }
        return true;
    }


    /**
     * 查找近八天内已上报的任务
     */
    public static List<PollingTask> findReportedPollingsInWeek() {
        // The window starts at local midnight eight days back. Run on the 10th, it keeps tasks
        // whose end_time is on or after the 2nd at 00:00.
        return new Select().from(PollingTask.class)
                .where("status = ? and datetime(end_time) >= date('now', 'localtime', '-8 day', 'start of day')"
                        , PollingStates.Reported.getValue()).execute();
    }

    /**
     * @param states the states of polling that find in the database
     */
    public static List<PollingTask> findPollings(List<Integer> states) {
        // States are joined as literals, so states 1 and 2 give "status in ( 1,2 )". A null or
        // empty list makes getInSql throw.
        String where = "status in ( " + getInSql(states) + " )";
        return new Select().from(PollingTask.class).where(where).execute();
    }

    /**
     * Joins the elements' string values with commas and no spaces; a single element gives just
     * that value.
     */
    private static String getInSql(List list) {
        if (list == null || list.size() < 1) throw new RuntimeException("没有占位符");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            Object o = list.get(i);
            if (i < list.size() - 1) {
                sb.append(o + ",");
            } else {
                sb.append(o);
            }
        }
        return sb.toString();
    }

    // 按元素个数生成 ? 占位符，值通过参数绑定
    private static String getInSqls(List list) {
        if (list == null || list.size() < 1) throw new RuntimeException("没有占位符");
        StringBuilder sb = new StringBuilder();
        // Three elements give "?,?,?", one placeholder per value, which is later bound from the
        // list in order.
        for (int i = 0; i < list.size(); i++) {
            if (i < list.size() - 1) {
                sb.append("?,");
            } else {
                sb.append("?");
            }

        }
        return sb.toString();
    }

    public static List<PollingTask> findPollingsByOlIds(List<String> olIds) {
        String where = "olId in ( " + getInSqls(olIds) + " )";
        // olIds.toArray supplies one binding per placeholder, in list order, so the clause and the
        // bindings always match in count.
        return new Select().from(PollingTask.class).where(where, olIds.toArray()).execute();
    }

    private static PollingTask findPollingById(String id) {
        return PollingTask.load(PollingTask.class, Long.parseLong(id));
    }

    private static PollingTask findPollingById(int id) {
        return PollingTask.load(PollingTask.class, id);
    }

    public static PollingPlan findPollingPlanById(long id) {
        return PollingPlan.load(PollingPlan.class, id);
    }

    /**
     * Returns only plans with planEnable set to 1, newest createAt first; findAllPollingPlans
     * below has no such filter.
     */
    public static List<PollingPlan> findPollingPlans() {
        return new Select()
                .all().from(PollingPlan.class)
                .where("planEnable = ?", 1)
                .orderBy("createAt DESC").execute();
    }

    public static List<PollingPlan> findAllPollingPlans() {
        return new Select().from(PollingPlan.class)
                .orderBy("createAt desc")
                .execute();
    }

    public static List<PollingPlan> findPollingPlansByOlIds(List<String> olIds) {
        String where = "olId in ( " + getInSqls(olIds) + " )";
        return new Select().from(PollingPlan.class).where(where, olIds.toArray()).execute();
    }

    /**
     * Save exceptions are swallowed, so a false result carries no cause.
     */
    private static boolean updatePollingDo(PollingTask polling) {
        boolean suc = false;
        try {
            polling.save();
            suc = true;
        } catch (Exception ex) {

        }
        return suc;
    }

    private static boolean deletePollingDo(PollingTask polling) {
        // A task with no row id throws rather than returning false.
        if (polling.getId() == null || polling.getId() == -1L)
            throw new RuntimeException("can't delete points because of the task is not a db object");
        ActiveAndroid.beginTransaction();
        try {
            // The points are deleted before the task, all in one transaction, so a failure on any
            // of them rolls back the whole delete and returns false.
            List<PollingPoint> pollingPoints = polling.getItems();
            for (PollingPoint pollingPoint : pollingPoints) {
                pollingPoint.delete();
            }
            polling.delete();
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception ex) {
            return false;
        } finally {
            ActiveAndroid.endTransaction();
        }
        return true;
    }
}
