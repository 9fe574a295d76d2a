/*
 * Business layer over PollingStorage for polling tasks and plans, built per Activity.
 * Status-changing methods first set a PollingStates value on the passed object and then persist
 * it, returning storage's boolean. The find methods differ only in which status set they pass to
 * storage. saveOnlinePlans gives unnamed downloaded plans a generated name and hands storage both
 * the new plans and the ids of every existing local plan. getPollingByHashMap rebuilds a task from
 * a loosely typed map.
 */
package com.lorrilia.gispolling.logic;

import android.app.Activity;

import com.lorrilia.gispolling.core.MakePollingPlans;
import com.lorrilia.gispolling.core.PollingPlan;
import com.lorrilia.gispolling.core.PollingStates;
import com.lorrilia.gispolling.core.PollingTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class PollingManager {

	private static final String TAG = "PollingManager";
	private Random random = new Random();
	private Activity activity;

	private PollingStorage pollingStorage;

	public PollingManager(Activity act) {
		activity = act;
		pollingStorage = new PollingStorage(activity);
	}

	/**
	 * The name is a random int as text and may be negative. The task is not stored until
	 * savePolling is called.
	 */
	public PollingTask generatePolling() {
		PollingTask polling = new PollingTask();
		polling.setName(String.valueOf(random.nextInt()));
		polling.setPollingType("新增（在建）建设用地巡查");
		polling.setStatus(PollingStates.NotExecute.getValue());
		return polling;
	}

	/**
	 * An insert id of -1, or any exception, yields false. The generated id is copied into the
	 * object only on success and is narrowed from long to int.
	 */
	public boolean savePolling(final PollingTask polling) {
		try {
			long poId = this.pollingStorage.insertPO(polling);
			if (poId != -1) {
				polling.setId((int) poId);
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	public boolean saveMakePolling(final MakePollingPlans mpp) {
		try {
			long poId = this.pollingStorage.insertMakePlans(mpp);
			if (poId != -1) {
				mpp.setId((int) poId);
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public boolean updatePolling(PollingTask polling) {
		return this.pollingStorage.updatePolling(polling);
	}
	
	public boolean updateMakePlan(MakePollingPlans theMakePlan) {
		return this.pollingStorage.updateMakePlan(theMakePlan);
	}

	/**
	 * The status is changed on the passed object before the update, so when the update returns
	 * false the in-memory object still holds Paused.
	 */
	public boolean pausePolling(final PollingTask polling) {		
		polling.setStatus(PollingStates.Paused.getValue());
		return this.pollingStorage.updatePolling(polling);
	}
	
	public boolean pauseMakePlan(final MakePollingPlans theMakePlan) {		
		theMakePlan.setStatus(PollingStates.Paused.getValue());
		return this.pollingStorage.updateMakePlan(theMakePlan);
	}

	/**
	 * Sets Executing whatever the previous status was. No check is made that the task was actually
	 * paused.
	 */
	public boolean resumePolling(final PollingTask polling) {		
		polling.setStatus(PollingStates.Executing.getValue());
		return this.pollingStorage.updatePolling(polling);
	}

	public boolean deletePolling(final PollingTask currentTask) {
		return this.pollingStorage.deletePolling(currentTask);
	}
	
	public boolean deleteMakePlan(final MakePollingPlans theMakePlan) {
		return this.pollingStorage.deleteMakePlan(theMakePlan);
	}

	public boolean reportPolling(PollingTask polling) {		
		polling.setStatus(PollingStates.Reported.getValue());
		return this.pollingStorage.updatePolling(polling);
	}
	
	/**
	 * Reporting is the in-flight state; reportPolling marks the end state Reported.
	 * resetReportPollings moves tasks stuck in Reporting back to CompleteUnReport.
	 */
	public boolean reportingPolling(PollingTask polling) {		
		polling.setStatus(PollingStates.Reporting.getValue());
		return this.pollingStorage.updatePolling(polling);
	}
	
	public boolean completeTask(PollingTask polling) {		
		polling.setStatus(PollingStates.CompleteUnReport.getValue());
		return this.pollingStorage.updatePolling(polling);
	}
	
	public boolean completeMakePlan(MakePollingPlans makePlan) {		
		makePlan.setStatus(PollingStates.CompleteUnReport.getValue());
		return this.pollingStorage.updateMakePlan(makePlan);
	}

	/**
	 * 
	 * 查询网上任务后加入到本地数据库中，并删除本地已有的计划
	 * 
	 * @param posList
	 * @throws Exception
	 */
	public boolean saveOnlinePlans(List<PollingPlan> posList) throws Exception {
		List<String> olIds = new ArrayList<String>();
		Calendar c = Calendar.getInstance(Locale.CHINA);		
		// Null and empty online ids are skipped. Every unnamed plan is named from the same
		// Calendar instant, so several unnamed plans in one call get identical names.
		for (int i = 0; i < posList.size(); i++) {
			PollingPlan po = posList.get(i);
			if (po.getOlId() != null && !"".equals(po.getOlId())) {
				olIds.add(po.getOlId());
			}
			if (po.getName() == null || "".equals(po.getName())){
				// month, day and hour, two digits each: 5 March at 14:00 gives "巡查计划030514"
				po.setName("巡查计划" + String.format("%02d%02d%02d", c.get(Calendar.MONTH) + 1,
						c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY)));
			}
		}

		this.pollingStorage.findPollingPlansByOlIds(olIds);

		List<Integer> toDeletePos = new ArrayList<Integer>();
		// The ids of every stored plan with an id above -1 are collected, not only those whose
		// olId appears in the incoming list.
		List<PollingPlan> existingPlans = pollingStorage.findPollingPlans();
		for (PollingPlan plan : existingPlans) {
			if (plan != null && plan.getId() > -1)
				toDeletePos.add(plan.getId());
		}

		return this.pollingStorage.insertPlanPOs(posList, toDeletePos);

	}

	/**
	 * The default view leaves out Paused and Reporting tasks.
	 */
	public List<PollingTask> findPollings() {
		List<Integer> states = new ArrayList<Integer>();
		states.add(PollingStates.NotExecute.getValue());
		states.add(PollingStates.Executing.getValue());
		states.add(PollingStates.CompleteUnReport.getValue());
		states.add(PollingStates.Reported.getValue());
		return this.pollingStorage.findPollings(states);
	}

	public List<PollingTask> findPollings(List<Integer> states) {
		return this.pollingStorage.findPollings(states);
	}
	
	public List<MakePollingPlans> findMakePollings(List<Integer> states) {
		return this.pollingStorage.findMakePollings(states);
	}

	public PollingTask findPolling(String id) {
		return this.pollingStorage.findPollingById(id);
	}

	/**
	 * Only NotExecute and Executing count as uncompleted here, so Paused tasks are not included.
	 */
	public List<PollingTask> findUnCompletedPollings() {
		List<Integer> states = new ArrayList<Integer>();
		states.add(PollingStates.NotExecute.getValue());
		states.add(PollingStates.Executing.getValue());
		return this.pollingStorage.findPollings(states);
	}
	
	public List<PollingTask> findCompleteUnReportPollings() {
		List<Integer> states = new ArrayList<Integer>();
		states.add(PollingStates.CompleteUnReport.getValue());
		return this.pollingStorage.findPollings(states);
	}
	
	public List<PollingTask> findReportedPollingsInWeek() {
		return pollingStorage.findReportedInWeekPollingTasks();
	}
	
	
	public List<PollingTask> findInReportingPollings() {
		List<Integer> states = new ArrayList<Integer>();
		states.add(PollingStates.Reporting.getValue());
		return this.pollingStorage.findPollings(states);
	}
	
	/**
	 * The boolean from each completeTask call is ignored. A true result only means no exception
	 * was thrown, not that every update succeeded.
	 */
	public boolean resetReportPollings(){
		boolean success = false;
		try {
			List<PollingTask> tasks = findInReportingPollings();
			for (PollingTask pollingTask : tasks) {
				this.completeTask(pollingTask);
			}
			
			success = true;
		} catch (Exception e) {
		}
		
		return success;
	}

	public List<PollingTask> findReportedPollings() {
		List<Integer> states = new ArrayList<Integer>();
		states.add(PollingStates.Reported.getValue());
		return this.pollingStorage.findPollings(states);
	}

	/**
	 * A null map returns null, and missing keys leave the task's defaults. A non-numeric id or
	 * status, or a null value under a present key, throws inside the try and returns null. For
	 * example, {"id":"7","status":"x"} gives null.
	 */
	public static PollingTask getPollingByHashMap(
			HashMap<String, Object> map) {
		if (map == null)
			return null;
		
		PollingTask task = null;
		try {
			task = new PollingTask();
			if (map.containsKey("id")) {
				task.setId(Integer.valueOf(map.get("id").toString()));
			}
			if (map.containsKey("name")) {
				task.setName(map.get("name").toString());
			}
			if (map.containsKey("pollingType")) {
				task.setPollingType(map.get("pollingType").toString());
			}
			if (map.containsKey("status")) {
				task.setStatus(Integer.valueOf(map.get("status").toString()));
			}
		} catch (Exception e) {
			task = null;
		}

		return task;
	}
	
	public List<PollingPlan> findPollingPlans() {
		return this.pollingStorage.findPollingPlans();
	}

}
