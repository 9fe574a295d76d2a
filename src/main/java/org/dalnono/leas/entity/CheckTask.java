/*
 * An ActiveAndroid row for a task; its executions live in a second table that points back through
 * its checkTask column. getCheckTaskExecutions queries that table with this row's id, so it finds
 * nothing until the task has been saved. The row id from Model is separate from the server's
 * task_id text.
 */
package org.dalnono.leas.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.List;

/**
 * 调查任务
 */
@Table(name = "gispolling_check_task")
public class CheckTask extends Model implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The task id as text, distinct from the row id getId() that executions refer to.
	 */
	@Column(name = "task_id")
	private String taskId;
	@Column(name = "name")
	private String name;
	@Column(name = "proId")
	private String proId;
	@Column(name = "proName")
	private String proName;
	/**
	 * JSON text the executions start from
	 */
	@Column(name = "proProperties")
	private String proProperties;
	@Column(name = "regionCode")
	private String regionCode;
	/**
	 * epoch milliseconds
	 */
	@Column(name = "startTime")
	private long startTime;
	@Column(name = "endTime")
	private long endTime;
	@Column(name = "dataSource")
	private int dataSource;
	/**
	 * A downloaded task is enabled; the list shows enabled ones only.
	 */
	@Column(name = "enable")
	private boolean enable = true;

	/**
	 * The executions stored with this task.
	 */
	public List<CheckTaskExecution> getCheckTaskExecutions() {
		// Runs a new query on every call; before save getId() is null, and "= NULL" in SQL matches
		// no row.
		return new Select().from(CheckTaskExecution.class).where("checkTask = ?", getId()).execute();
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProId() {
		return proId;
	}

	public void setProId(String proId) {
		this.proId = proId;
	}

	public String getProName() {
		return proName;
	}

	public void setProName(String proName) {
		this.proName = proName;
	}

	public String getProProperties() {
		return proProperties;
	}

	public void setProProperties(String proProperties) {
		this.proProperties = proProperties;
	}

	/**
	 * regionCode, startTime and endTime have setters only here; their values reach the database
	 * through the column mapping.
	 */
	public void setRegionCode(String regionCode) {
		this.regionCode = regionCode;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getDataSource() {
		return dataSource;
	}

	public void setDataSource(int dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * There is no setter: new objects start true, and loaded rows take the stored column value.
	 */
	public boolean isEnable() {
		return enable;
	}
}
