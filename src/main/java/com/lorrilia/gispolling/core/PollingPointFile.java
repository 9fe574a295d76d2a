/*
 * Holds a file path with its upload ID, upload flag and status text as a mutable bean whose
 * setters accept any value unchecked.
 */
package com.lorrilia.gispolling.core;

public class PollingPointFile {
    private String filePath;
    private String uploadID;
    private boolean isUpload;
    /**
     * Upload progress text, shown only.
     */
    private String currentStatus;

    public PollingPointFile(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Leaves every string field null and the upload flag false until the setters fill them.
     */
    public PollingPointFile() {

    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean getIsUpload() {
        return isUpload;
    }

    public void setIsUpload(boolean isUpload) {
        this.isUpload = isUpload;
    }

    public String getUploadID() {
        return uploadID;
    }

    public void setUploadID(String uploadID) {
        this.uploadID = uploadID;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }

    /**
     * The substring starts at the last slash, so the slash is kept: "data/pts.csv" gives
     * "/pts.csv"; a null path gives null.
     */
    public String getFileName() {
        return filePath == null ? null : filePath.substring(filePath.lastIndexOf("/"));
    }
}
