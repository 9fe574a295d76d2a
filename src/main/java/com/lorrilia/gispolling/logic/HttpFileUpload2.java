/*
 * Uploads a check task execution's attachment files by reusing HttpFileUpload's per-file sender,
 * and reports each event in terms of the execution and the file's path. The constructor installs
 * an adapter on the superclass that turns its PollingTask and PollingPointFile callbacks into
 * calls on this class's own listener, which may be set later. run sends the files type by type,
 * writes the returned ids back into the same maps and then gives one final report.
 */
package com.lorrilia.gispolling.logic;

import com.lorrilia.gispolling.GisApplication;
import com.lorrilia.gispolling.core.PollingPointFile;

import org.dalnono.leas.entity.CheckTaskExecution;
import org.dalnono.leas.entity.PollingTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * HttpFileUpload's upload for a check task execution: sends the files listed in its fjdesces
 * ({type: [{"path"}]}), type by type, with HttpFileUpload's request, writes each returned file id
 * into its entry under "id", and stops at the first failed file. Reports through
 * FileUploadComplete, on the upload thread.
 */
public class HttpFileUpload2 extends HttpFileUpload {
    private CheckTaskExecution task;
    private FileUploadComplete fileUploadComplete;

    public HttpFileUpload2(CheckTaskExecution task, String urlString, String token) {
        // No PollingTask is passed to the superclass. The adapter ignores the reportTask it
        // receives and uses this execution in its place.
        super(null, urlString, token);
        this.task = task;
        super.setFileUploadComplete(new HttpFileUpload.FileUploadComplete() {
            public void fileUploadComplete(PollingTask reportTask, boolean success, String msg) {
            }

            public void onFinsh(PollingTask reportTask, PollingPointFile file) {
                // The listener field is read when each event arrives, so a listener set after
                // construction still receives events.
                if (fileUploadComplete != null) {
                    fileUploadComplete.onFinsh(HttpFileUpload2.this.task, file.getFilePath());
                }
            }

            public void onError(PollingTask reportTask, String msg, PollingPointFile file) {
                if (fileUploadComplete != null) {
                    fileUploadComplete.onError(HttpFileUpload2.this.task, msg, file.getFilePath());
                }
            }

            public void onConnecting(PollingTask reportTask, PollingPointFile file) {
                if (fileUploadComplete != null) {
                    fileUploadComplete.onConnecting(HttpFileUpload2.this.task, file.getFilePath());
                }
            }

            public void onStartWriting(PollingTask reportTask, PollingPointFile file) {
                if (fileUploadComplete != null) {
                    fileUploadComplete.onStartWriting(HttpFileUpload2.this.task, file.getFilePath());
                }
            }

            public void onProgress(PollingTask reportTask, long bytesWritten, long totalSize, PollingPointFile file) {
                if (fileUploadComplete != null) {
                    fileUploadComplete.onProgress(HttpFileUpload2.this.task, bytesWritten, totalSize, file.getFilePath());
                }
            }
        });
    }

    /**
     * Overloads rather than overrides the superclass setter, since the listener type differs, so
     * the superclass keeps the adapter installed by the constructor.
     */
    public void setFileUploadComplete(FileUploadComplete fileUploadComplete) {
        this.fileUploadComplete = fileUploadComplete;
    }

    public interface FileUploadComplete {
        void fileUploadComplete(CheckTaskExecution task, boolean success, String msg);

        void onFinsh(CheckTaskExecution task, String filePath);

        void onError(CheckTaskExecution task, String msg, String filePath);

        void onConnecting(CheckTaskExecution task, String filePath);

        void onStartWriting(CheckTaskExecution task, String filePath);

        void onProgress(CheckTaskExecution task, long bytesWritten, long totalSize, String filePath);
    }

    @Override
    public void run() {
        // Set from the current passport before any file is sent.
        this.nid = Integer.toString(GisApplication.getCurrent().getCurrentPassport().getmFcNid());
        boolean ret = true;
        String msg = null;
        Map fjdesces = task.getFjdesces();
        if (fjdesces != null) {
            StringBuilder sb = new StringBuilder();
            // One doSendFiles call per type, in the map's iteration order. sb is shared across
            // types, so msg holds all the text appended up to the failing group. Each value must
            // be a List of Maps, and each map must have a path.
            for (Object typeFiles : fjdesces.values()) {
                List<Map> entries = (List<Map>) typeFiles;
                ArrayList<PollingPointFile> files = new ArrayList<PollingPointFile>();
                for (Map entry : entries) {
                    files.add(new PollingPointFile(entry.get("path").toString()));
                }
                ret = doSendFiles(files, sb);
                // files was built in the same order as entries, so index i matches. An id is
                // written for every file marked uploaded, even in a group that failed. For
                // example, with a, b and c where c fails, a and b get their ids and the loop then
                // stops.
                for (int i = 0; i < files.size(); i++) {
                    if (files.get(i).getIsUpload()) {
                        entries.get(i).put("id", files.get(i).getUploadID());
                    }
                }
                if (!ret) {
                    msg = sb.toString();
                    break;
                }
            }
            // The maps were changed in place, and the map is set back on the task so that it holds
            // the ids.
            task.setFjdesces(fjdesces);
        }
        if (fileUploadComplete != null) {
            // One final report: ret is true and msg null when every group succeeded or when
            // fjdesces is null or empty.
            fileUploadComplete.fileUploadComplete(task, ret, msg);
        }
    }
}
