/*
 * Persists a patrol task and the points that belong to it through ActiveAndroid, with the task's
 * track and locations held as JSON text in single columns. The points are not a column: getItems
 * reads them by the task's id (po_id) the first time they are asked for and then keeps that list,
 * and setItems can hand in a list before the task exists. When save stores the task for the first
 * time it writes those points too, giving each the new id and a link back to the task. Because
 * only the first save does this, later changes to points must be saved on the points themselves.
 */
package org.dalnono.leas.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.alibaba.fastjson.annotation.JSONField;
import com.lorrilia.gispolling.util.JSONHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

/**
 * 巡查任务
 */
@Table(name = "gispolling_polling_task")
public class PollingTask extends Model implements Serializable {
	private static final long serialVersionUID = 1L;
	@Column(name = "name")
	private String name;
	@Column(name = "olId")
	private String olId;
	@Column(name = "pollingType")
	private String pollingType;
	/**
	 * PollingStates value
	 */
	@Column(name = "status")
	private int status;
	@Column(name = "startTime")
	private String startTime;
	/**
	 * "yyyy-MM-dd HH:mm:ss", compared with SQLite datetime()
	 */
	@Column(name = "end_time")
	private String endTime;
	@Column(name = "inspectType")
	private int inspectType;
	@Column(name = "isLocal")
	private boolean local;
	@Column(name = "type")
	private String type;
	@Column(name = "desc")
	private String desc;
	/**
	 * 巡查轨迹, a JSON array of "x,y"
	 */
	@Column(name = "tracks")
	private String tracks;
	/**
	 * 巡查点定位, JSON [{name,proId}] copied from the plan
	 */
	@Column(name = "xcds")
	private String xcds;
	/**
	 * Given when the task is made, so a new task already has one.
	 */
	@Column(name = "uuid")
	private String uuid = UUID.randomUUID().toString();

	/**
	 * Not a column: the task's points, read once by po_id and then kept, so in-memory changes to
	 * them (upload ids) stay with the task.
	 */
	private transient List<PollingPoint> items;
	/**
	 * Upload progress text, shown only.
	 */
	private transient String currentStatus;

	/**
	 * A task stored for the first time stores its points with it, linked by po_id.
	 */
	@Override
	public void save() {
		// Taken before super.save(), because the save assigns the id and afterwards a new task
		// could no longer be told from a stored one.
		boolean isNew = getId() == null;
		super.save();
		// Points are stored only on the first save, only when the insert gave a real id (not -1),
		// and only when a list was set or read; a task that was never asked for its points saves
		// none.
		if (isNew && getId() != -1L && items != null) {
			for (PollingPoint point : items) {
				point.setmPoId(getId());
				point.setmPollingTask(this);
				point.save();
			}
		}
	}

	/**
	 * Keeps fastjson from writing the points when the task is serialized, which would also run the
	 * database query in getItems.
	 */
	@JSONField(serialize = false)
	public List<PollingPoint> getItems() {
		// Lazy: the list is built once and reused, so a point whose upload id was changed in
		// memory is the same object the next caller sees.
		if (items == null) {
			// An unsaved task gets an empty list that callers can fill; save() then stores those
			// points. A stored task with id 7 reads every point whose po_id is 7.
			items = getId() == null ? new ArrayList<PollingPoint>() : new Select().from(PollingPoint.class)
					.where("po_id = ?", getId()).execute();
		}
		return items;
	}

	public void setItems(List<PollingPoint> items) {
		this.items = items;
	}

	/**
	 * Returns null when no track is stored.
	 */
	public String[] getTrackArrays() {
		// A null column stays null rather than becoming an empty array, so callers can tell "no
		// track" from "empty track".
		if (tracks != null) {
			return JSONHelper.parseArray(tracks, String.class);
		} else {
			return null;
		}
	}

	public void setTrackArrays(String[] trackArray) throws JSONException {
		if (trackArray != null) {
			// Serializes the whole array, so each call replaces the stored track instead of adding
			// to it; a null array clears the column.
			tracks = JSONHelper.toJSON(trackArray);
		} else {
			tracks = null;
		}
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

	public int getInspectType() {
		return inspectType;
	}

	public void setInspectType(int inspectType) {
		this.inspectType = inspectType;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDesc() {
		return desc;
	}

	public String getXcds() {
		return xcds;
	}

	public void setXcds(String xcds) {
		this.xcds = xcds;
	}

	public String getUuid() {
		return uuid;
	}

	public String getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(String currentStatus) {
		this.currentStatus = currentStatus;
	}
}
