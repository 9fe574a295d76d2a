/*
 * An ActiveAndroid row for one attachment file of a task: its name, where to fetch it, whether it
 * has been fetched and where it is stored now. Rows link to a task through the taskId text rather
 * than a Model reference, so related rows are found by comparing task_id values.
 */
package org.dalnono.leas.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

/**
 * 计划附件
 */
@Table(name = "gispolling_leas_task")
public class LeasTask extends Model implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Write-only here: there is no getter, and the value is read back through the task_id column.
	 */
	@Column(name = "task_id")
	private String taskId;
	@Column(name = "fileName")
	private String fileName;
	/**
	 * download URL
	 */
	@Column(name = "filePath")
	private String filePath;
	/**
	 * 1 once downloaded to localPath
	 */
	@Column(name = "isDownload")
	private int isDownload;
	/**
	 * Null until a download sets it; pair it with isDownload before opening the file.
	 */
	@Column(name = "localPath")
	private String localPath;

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getIsDownload() {
		return isDownload;
	}

	/**
	 * A plain int flag with no check; a new row starts at 0.
	 */
	public void setIsDownload(int isDownload) {
		this.isDownload = isDownload;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
}
