/*
 * An ActiveAndroid row for one execution of a task, linked to its CheckTask through the checkTask
 * column that CheckTask.getCheckTaskExecutions queries. Attachments are stored as JSON text and
 * exposed as a Map that is parsed on each get and serialized again on each set. properties stays
 * raw JSON text for callers to parse. Changes reach the database only when the row is saved.
 */
package org.dalnono.leas.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Map;

/**
 * 调查任务的一次执行
 */
@Table(name = "gispolling_check_task_execution")
public class CheckTaskExecution extends Model implements Serializable {
	private static final long serialVersionUID = 1L;
	@Column(name = "name")
	private String name;
	/**
	 * Not read back through a getter, so uploading this object as JSON leaves the task out.
	 */
	@Column(name = "checkTask")
	private CheckTask checkTask;
	@Column(name = "proId")
	private String proId;
	@Column(name = "operator")
	private String operator;
	/**
	 * exectutionDate and changeDate are plain long values supplied by callers; nothing here fills
	 * them in.
	 */
	@Column(name = "exectutionDate")
	private long exectutionDate;
	@Column(name = "changer")
	private String changer;
	@Column(name = "changeDate")
	private long changeDate;
	@Column(name = "changeReason")
	private String changeReason;
	@Column(name = "dataSource")
	private int dataSource;
	/**
	 * JSON text: "project" (with "sketchs") and "wfinfo"
	 */
	@Column(name = "properties")
	private String properties;
	/**
	 * JSON text of the attachments: type key -> list of {"path": file}
	 */
	@Column(name = "fjdesces")
	private String fjdesces;
	/**
	 * Enabled until reported; the list shows enabled ones only.
	 */
	@Column(name = "enable")
	private boolean enable = true;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCheckTask(CheckTask checkTask) {
		this.checkTask = checkTask;
	}

	public String getProId() {
		return proId;
	}

	public void setProId(String proId) {
		this.proId = proId;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public long getExectutionDate() {
		return exectutionDate;
	}

	public void setExectutionDate(long exectutionDate) {
		this.exectutionDate = exectutionDate;
	}

	public String getChanger() {
		return changer;
	}

	public void setChanger(String changer) {
		this.changer = changer;
	}

	public long getChangeDate() {
		return changeDate;
	}

	public void setChangeDate(long changeDate) {
		this.changeDate = changeDate;
	}

	public String getChangeReason() {
		return changeReason;
	}

	public void setChangeReason(String changeReason) {
		this.changeReason = changeReason;
	}

	public int getDataSource() {
		return dataSource;
	}

	public void setDataSource(int dataSource) {
		this.dataSource = dataSource;
	}

	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	/**
	 * Parsed on every call (null when none); changes are kept only through setFjdesces.
	 */
	public Map getFjdesces() {
		// A raw Map comes back; fastjson turns nested objects and lists into JSONObject and
		// JSONArray, which are a Map and a List.
		return JSON.parseObject(fjdesces, Map.class);
	}

	public void setFjdesces(Map fjdesces) {
		// Serializes the whole map and replaces the previous text; to change one entry, get the
		// map, change it and set it back.
		this.fjdesces = JSON.toJSONString(fjdesces);
	}

	public boolean isEnable() {
		return enable;
	}

	/**
	 * Like every setter here, it changes the database only once the row is saved.
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
}
