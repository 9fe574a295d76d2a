/*
 * Describes one inspection plan as an ActiveAndroid model in the gispolling_polling_plan table,
 * mostly as text columns read and written through plain accessors. Inspection point locations are
 * held as one JSON string that getXcdArrays parses into JPoint objects on demand and getXcdNames
 * reduces to their names. The linked LeasTask is not a column: getLeasTask loads it from the
 * database by taskId the first time it is needed and keeps it in memory.
 */
package org.dalnono.leas.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.lorrilia.gispolling.core.JPoint;
import com.lorrilia.gispolling.util.JSONHelper;

import java.io.Serializable;

/**
 * 巡查任务定义
 */
@Table(name = "gispolling_polling_plan")
public class PollingPlan extends Model implements Serializable {
	/**
	 * Fixed so Java serialization does not derive an id from the class shape.
	 */
	private static final long serialVersionUID = -8335107866614594385L;
    /**
     * Key used to find the related LeasTask row in getLeasTask.
     */
    @Column(name = "taskId")
    private String taskId;
    /**
     * 任务名称
     */
    @Column(name = "name")
    private String mName;
    @Column(name = "description")
    private String description;
    /**
     * 任务图斑ID
     */
    @Column(name = "olId")
    private String mOlId;
    /**
     * 巡查范围
     */
    @Column(name = "area")
    private String mArea;
    
    /**
     * 开始时间
     */
    @Column(name = "startTime")
    private String mStartTime;
    /**
     * 结束时间
     */
    @Column(name = "endTime")
    private String mEndTime;
    /**
     * 巡查类型
     */
    @Column(name = "inspectType")
    private String mInspectType;
    /**
     * 巡查频率
     */
    @Column(name = "frequency")
    private String mFrequency;
    /**
     * 任务类型（巡查方式）
     */
    @Column(name = "type")
    private String mType;

    
    @Column(name = "year")
    private String mYear;
    
    @Column(name = "season")
    private String mSeason;
    
    @Column(name = "month")
    private String mMonth;
    
    @Column(name = "week")
    private String mWeek;

    /**
     * 巡查单位
     */
    @Column(name = "unit")
    private String mUnit;
    /**
     * 任务描述
     */
    @Column(name = "desc")
    private String mDesc;
    /**
     * 巡查轨迹
     */
    @Column(name = "tracks")
    private String mTracks;
    /**
     * 巡查点定位
     */
    @Column(name = "xcds")
    private String mXcds;
    @Column(name = "createAt")
    private int mCreateAt;
    
    /**
     * New plans are enabled unless setPlanEnable(false) is called or a stored value is loaded.
     */
    @Column(name = "planEnable")
    private boolean planEnable=true;
    
    @Column(name = "zddw")
    private String zddw;
    @Column(name = "jbsj")
    private String jbsj;

	private LeasTask leasTask;

    public String getmOlId() {
		return mOlId;
	}
	public void setmOlId(String mOlId) {
		this.mOlId = mOlId;
	}
   
	public String getmName() {
		return mName;
	}
	public void setmName(String mName) {
		this.mName = mName;
	}

	
	/**
	 * @return the area
	 */
	public String getmArea() {
		return mArea;
	}
	public void setmArea(String mArea) {
		this.mArea = mArea;
	}
	public String getmStartTime() {
		return mStartTime;
	}
	public void setmStartTime(String mStartTime) {
		this.mStartTime = mStartTime;
	}
	public String getmEndTime() {
		return mEndTime;
	}
	public void setmEndTime(String mEndTime) {
		this.mEndTime = mEndTime;
	}
	public String getmInspectType() {
		return mInspectType;
	}
	public void setmInspectType(String mInspectType) {
		this.mInspectType = mInspectType;
	}
	
	public String getmYear() {
		return mYear;
	}
	public void setmYear(String mYear) {
		this.mYear = mYear;
	}
	public String getmSeason() {
		return mSeason;
	}
	public void setmSeason(String mSeason) {
		this.mSeason = mSeason;
	}
	public String getmMonth() {
		return mMonth;
	}
	public void setmMonth(String mMonth) {
		this.mMonth = mMonth;
	}
	public String getmWeek() {
		return mWeek;
	}
	public void setmWeek(String mWeek) {
		this.mWeek = mWeek;
	}
	public String getmFrequency() {
		return mFrequency;
	}
	public void setmFrequency(String mFrequency) {
		this.mFrequency = mFrequency;
	}
	public String getmType() {
		return mType;
	}
	public void setmType(String mType) {
		this.mType = mType;
	}
	public String getmUnit() {
		return mUnit;
	}
	public void setmUnit(String mUnit) {
		this.mUnit = mUnit;
	}
	public String getmDesc() {
		return mDesc;
	}
	public void setmDesc(String mDesc) {
		this.mDesc = mDesc;
	}
	public String getmTracks() {
		return mTracks;
	}
	public void setmTracks(String mTracks) {
		this.mTracks = mTracks;
	}
	public String getmXcds() {
		return mXcds;
	}
	public void setmXcds(String mXcds) {
		this.mXcds = mXcds;
	}
	public int getmCreateAt() {
		return mCreateAt;
	}
	public void setmCreateAt(int mCreateAt) {
		this.mCreateAt = mCreateAt;
	}
	/**
	 * Returns the names of the parsed points in the same order, or null when no point JSON is
	 * stored. Example: two points named P1 and P2 give {"P1", "P2"}.
	 */
	public String[] getXcdNames(){
		JPoint[] jpArr = this.getXcdArrays();
		String[] sArr = null;
		if(jpArr!=null){
			sArr = new String[jpArr.length];
		    for(int i=0;i<jpArr.length;i++){
		    	sArr[i] = jpArr[i].getName();
		    }
		}
		return sArr;
	}
	/**
	 * Parses mXcds afresh on each call, so the returned array is new and editing it does not
	 * change the stored JSON; returns null when nothing is stored.
	 */
	public JPoint[] getXcdArrays(){
		if(mXcds!=null){
			return JSONHelper.parseArray(mXcds, JPoint.class);
		}else{
			return null;
		}
	
	}
	
	public boolean isPlanEnable() {
		return planEnable;
	}
	public void setPlanEnable(boolean planEnable) {
		this.planEnable = planEnable;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getZddw() {
		return zddw;
	}

	public void setZddw(String zddw) {
		this.zddw = zddw;
	}

	public String getJbsj() {
		return jbsj;
	}

	public void setJbsj(String jbsj) {
		this.jbsj = jbsj;
	}

	public LeasTask getLeasTask() {
		// Queries only when nothing is cached and taskId is set; if no LeasTask row has that
		// task_id the result is null and the next call queries again. Once found, the cached task
		// is returned even if taskId is changed later.
		if (leasTask == null && taskId != null){
			leasTask = new Select().from(LeasTask.class).where("task_id = ?", taskId).executeSingle();
		}

		return leasTask;
	}

	/**
	 * Sets the cache directly without touching taskId, so getLeasTask returns this object without
	 * a query; passing null lets the next getLeasTask query again.
	 */
	public void setLeasTask(LeasTask leasTask) {
		this.leasTask = leasTask;
	}
}
