/*
 * Uploads the media files attached to a polling task's points to an HTTP endpoint, sending one
 * multipart POST per file and reporting progress and outcome through an optional listener. run
 * walks the task's points and passes each point's image list, then its video list, to doSendFiles.
 * doSendFiles calls Sending for each file and parses the JSON reply to mark the file uploaded and
 * store its server id. The first failure stops the whole run, and the error text collected in one
 * shared StringBuilder becomes the msg given to fileUploadComplete. nid and token are assigned in
 * run before any file is sent.
 */
package com.lorrilia.gispolling.logic;

import android.util.Log;

import com.lorrilia.gispolling.GisApplication;
import com.lorrilia.gispolling.core.PollingPointFile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.dalnono.leas.entity.PollingPoint;
import org.dalnono.leas.entity.PollingTask;

/**
 * All network work happens in run, on whichever thread executes this Runnable, so every listener
 * callback arrives on that thread.
 */
public class HttpFileUpload implements Runnable {
    private String urlString;
    /**
     * Sent as the "nid" form field of every request; assigned only in run.
     */
    String nid;
    /**
     * The constructor's value is replaced in run before any request is written.
     */
    private String token;
    private String client;
    /**
     * client and rename are fixed form-field values ("other" and "true") sent with every file.
     */
    private String rename;
    private PollingTask reportTask;
    /**
     * Optional; every callback site checks it for null, so uploads proceed without a listener.
     */
    private FileUploadComplete fileUploadComplete;
    private GisApplication app;
    private static final String TAG = "HttpFileUpload";

//構造

    /**
     * @param reportTask  作業對象
     * @param urlString   Upload URL
     * @param token       權限
     */
    public HttpFileUpload(PollingTask reportTask,
                          String urlString,
                          String token) {
        try {
            this.client = "other";
            this.rename = "true";
            // GisApplication.getCurrent() may yield null, which run handles by falling back to a
            // fixed nid.
            this.app = GisApplication.getCurrent();
            this.reportTask = reportTask;
            this.urlString = urlString;
            this.token = token;
        } catch (Exception ex) {

        }
    }

    /**
     * Each callback site reads the field afresh, so a listener set after run starts only receives
     * later events.
     */
    public void setFileUploadComplete(FileUploadComplete fileUploadComplete) {
        this.fileUploadComplete = fileUploadComplete;
    }

    /**
     * Per file the calls come in the order onConnecting, onStartWriting, repeated onProgress, then
     * onFinsh on a parsed success or onError on an exception; fileUploadComplete fires once at the
     * end of run. A non-200 status produces no onError.
     */
    public interface FileUploadComplete {
        void fileUploadComplete(PollingTask reportTask, boolean success, String msg);

        void onFinsh(PollingTask reportTask, PollingPointFile pollingPointFile);

        void onError(PollingTask reportTask, String msg, PollingPointFile pollingPointFile);

        /* 開始連接 */
        void onConnecting(PollingTask reportTask, PollingPointFile pollingPointFile);

        /* 開始寫入資料 */
        void onStartWriting(PollingTask reportTask, PollingPointFile pollingPointFile);

        /**
         * bytesWritten is the running count kept in Sending, and totalSize is the file's length on
         * disk.
         */
        void onProgress(PollingTask reportTask, long bytesWritten, long totalSize, PollingPointFile pollingPointFile);
    }

    /**
     * @param pollingPointFile 要傳送的檔案資料
     * @param sb               錯誤訊息
     * @return json 結果，null則是錯誤
     */
    private String Sending(PollingPointFile pollingPointFile, StringBuilder sb) {
        // The buffer is reset for each file and given a failure prefix naming it, so an exception
        // message or server msg appended later reads as one complete error for that file.
        sb.setLength(0);
        sb.append("上传文件:").append(pollingPointFile.getFileName()).append("失败，异常信息：");
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // The same boundary appears in the Content-Type header, in every part delimiter and, with
        // a trailing "--", in the closing delimiter, so all of these must change together.
        String boundary = "**********";
        String Tag = "fSnd";
        DataOutputStream dos = null;
        HttpURLConnection connection = null;
        

        try {
            Log.v(Tag, "Starting Http File Sending to URL");
            URL url = new URL(this.urlString);

            // openConnection does not contact the server, so both onConnecting and onStartWriting
            // fire before any bytes go out.
            if (fileUploadComplete != null) {
                fileUploadComplete.onConnecting(reportTask, pollingPointFile);
            }
            connection = (HttpURLConnection) url.openConnection();

            if (fileUploadComplete != null) {
                fileUploadComplete.onStartWriting(reportTask, pollingPointFile);
            }
            connection.setDoInput(true);

            connection.setDoOutput(true);

            connection.setUseCaches(false);

            connection.setRequestMethod("POST");

            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            connection.setRequestProperty("Connection", "Keep-Alive");

            // getOutputStream connects and commits the method and headers, so every request
            // property must be set above it.
            dos = new DataOutputStream(connection.getOutputStream());

            // Each text field follows one pattern: delimiter line, Content-Disposition line, blank
            // line, value, then CRLF.
            dos.writeBytes(twoHyphens + boundary + lineEnd);

            dos.writeBytes("Content-Disposition: form-data; name=\"token\"" + lineEnd);
            dos.writeBytes(lineEnd);
            dos.writeBytes(this.token);
            dos.writeBytes(lineEnd);

            dos.writeBytes(twoHyphens + boundary + lineEnd);

            dos.writeBytes("Content-Disposition: form-data; name=\"nid\"" + lineEnd);
            dos.writeBytes(lineEnd);
            dos.writeBytes(this.nid);
            dos.writeBytes(lineEnd);

            dos.writeBytes(twoHyphens + boundary + lineEnd);

            dos.writeBytes("Content-Disposition: form-data; name=\"client\"" + lineEnd);
            dos.writeBytes(lineEnd);
            dos.writeBytes(this.client);
            dos.writeBytes(lineEnd);

            dos.writeBytes(twoHyphens + boundary + lineEnd);

            dos.writeBytes("Content-Disposition: form-data; name=\"rename\"" + lineEnd);
            dos.writeBytes(lineEnd);
            dos.writeBytes(this.rename);
            dos.writeBytes(lineEnd);

            dos.writeBytes(twoHyphens + boundary + lineEnd);
            Log.v(Tag, "Headers are written. Begin file.");
            dos.writeBytes("Content-Disposition: form-data; name=\"fileName1\"; filename=\"" +
                    pollingPointFile.getFileName() + "\"" + lineEnd);
            dos.writeBytes("Content-Type: " + "application/octet-stream; " + lineEnd);
            dos.writeBytes(lineEnd);
            FileInputStream fStream = new FileInputStream(pollingPointFile.getFilePath());
            // available() is taken here as the remaining byte count. For a 20000-byte file the
            // chunks are 8192, 8192 and 3616. Then available is 0, so read asks for 0 bytes and
            // returns 0, which ends the loop. An empty file skips the loop and sends an empty
            // part.
            int bytesAvailable = fStream.available();
            long fileSize = 0;
            File file = new File(pollingPointFile.getFilePath());
            Log.v("HttpFileUpload", "File Sent, Size:" + file.length());
            int maxBufferSize = 8192;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];
            int bytesRead = fStream.read(buffer, 0, bufferSize);
            // The count grows by the next chunk's planned size. In the 20000-byte example
            // onProgress reports 16384, 20000 and 20000.
            fileSize += bufferSize;
            while (bytesRead > 0) {
                dos.write(buffer, 0, bufferSize);//寫入檔案
                bytesAvailable = fStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fStream.read(buffer, 0, bufferSize);
                fileSize += bufferSize;
                // Flushing each chunk before onProgress keeps the reported figure close to what
                // has actually been handed to the connection.
                dos.flush();
                if (fileUploadComplete != null) {
                    fileUploadComplete.onProgress(reportTask, fileSize, file.length(), pollingPointFile);
                }
                Log.v("HttpFileUpload", "File Sent, flush:" + fileSize + "\tbufferSize" + bufferSize);
            }

            Log.v("HttpFileUpload", "File Sent, send size:" + fileSize);

            dos.writeBytes(lineEnd);
            // The closing delimiter ends the multipart body. The request completes only when the
            // response is requested below.
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            fStream.close();
            Log.v("HttpFileUpload", "File Sent, fStream.close().");
            dos.flush();
            Log.v("HttpFileUpload", "File Sent, dos.flush().");

            // getResponseCode sends the remaining body and blocks until the status line is read.
            int responseCode = connection.getResponseCode();
            Log.v(Tag, "File Sent, Response: " + responseCode);

            Log.v(Tag, "File Sent, Response: " + connection.getResponseMessage());

            // Only status 200 returns the body. Any other status reads the error stream for
            // logging and falls through to return null.
            if (responseCode == 200) {

                String response = this.getStringByStream(connection.getInputStream());
                Log.v("Response", response);
                return response;
            } else {
                String response = this.getStringByStream(connection.getErrorStream());
                Log.v("Response Error", response);
            }

        } catch (MalformedURLException ex) {
            // Each exception branch adds the message to the error buffer and reports it through
            // onError.
            sb.append(" " + ex.getMessage());
            if (fileUploadComplete != null) {
                fileUploadComplete.onError(reportTask, ex.getMessage(), pollingPointFile);
            }

        } catch (IOException ioe) {
            sb.append(" " + ioe.getMessage());
            if (fileUploadComplete != null) {
                fileUploadComplete.onError(reportTask, ioe.getMessage(), pollingPointFile);
            }
        } catch (Exception ex) {
            sb.append(" " + ex.getMessage());
            if (fileUploadComplete != null) {
                fileUploadComplete.onError(reportTask, ex.getMessage(), pollingPointFile);
            }
        } finally {
            // The finally block also runs on the successful return above, so the stream is closed
            // and the connection released on every path.
            if (dos != null)
                try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (connection != null)
                connection.disconnect();
        }
        // Null tells doSendFiles that this file failed, and the reason is then in the error
        // buffer.
        return null;
    }

    /**
     * InputStream 轉 String
     */
    private String getStringByStream(InputStream is) throws IOException {
        // The bytes are collected first and decoded as UTF-8, so multi-byte characters stay whole.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        // Reads one byte at a time until end of stream (-1).
        while (true) {
            int ch = is.read();
            if (ch == -1) {
                break;
            }
            bytes.write(ch);
        }

        return bytes.toString("UTF-8");
    }

    @Override
    public void run() {

        List<PollingPoint> list = this.reportTask.getItems();
        // This assignment overrides the token passed to the constructor, so every request sends
        // this value.
        this.token = "YOUR_UPLOAD_TOKEN";
        if (this.app != null) {
            // The nid comes from the current passport when the application object exists,
            // otherwise from a fixed fallback string.
            this.nid = Integer.toString(this.app.getCurrentPassport().getmFcNid());
        } else {
            this.nid = "97922";
        }

        // Starting true means a task with no points or no files still reports success, with msg
        // null.
        boolean ret = true;
        String msg = null;
        if (list != null && list.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                PollingPoint pollingPoint = list.get(i);
                try {
                    //圖片
                    ArrayList<PollingPointFile> pollingPointFileList = pollingPoint.getImageUrlList();
                    // Videos are sent only if every image succeeded. The same list is stored back
                    // on the point after its files have been marked uploaded.
                    ret = doSendFiles(pollingPointFileList, sb);
                    pollingPoint.setImageUrlList(pollingPointFileList);
                    if (ret) {
                        pollingPointFileList = pollingPoint.getVideoUrlList();
                        ret = doSendFiles(pollingPointFileList, sb);
                        pollingPoint.setVideoUrlList(pollingPointFileList);
                    }
                    // The first failing point stops the loop, and msg takes the accumulated error
                    // text.
                    if (!ret) {
                        msg = sb.toString();
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Called exactly once per run, whatever the outcome.
        if (fileUploadComplete != null) {
            fileUploadComplete.fileUploadComplete(this.reportTask, ret, msg);

        }
    }

    /**
     * @param pollingPointFileList 檔案列表
     * @param sb                   ErrorStringBuilder
     * @return 全部上傳成功則為 true
     */
    boolean doSendFiles(ArrayList<PollingPointFile> pollingPointFileList, StringBuilder sb) {
        // A null or empty list counts as success.
        boolean ret = true;
        if (pollingPointFileList != null && pollingPointFileList.size() > 0) {

            for (int j = 0; j < pollingPointFileList.size(); j++) {
                try {
                    PollingPointFile pollingPointFile = pollingPointFileList.get(j);
                    // Sending clears and reuses sb for each file, so on failure it holds only that
                    // file's error.
                    String result = Sending(pollingPointFile, sb);
                    Log.v("HttpFileUpload", pollingPointFile.getFileName() + " Sending ret:" + result);
                    if (result == null) {
                        ret = false;
                        break;
                    } else {
                        JSONObject jsonObject = new JSONObject(result);
                        // A reply without a "success" key is treated as success. An explicit false
                        // appends the server's msg and fails at once.
                        if (jsonObject.has("success")) {
                            ret = jsonObject.getBoolean("success");
                            if (!ret) {
                                sb.append(jsonObject.getString("msg"));
                                return false;
                            }
                        }
                        pollingPointFile.setIsUpload(true);
                        // The reply must contain file.id. If it is absent the exception is caught
                        // below and the batch stops.
                        String id = jsonObject.getJSONObject("file").getString("id");
                        pollingPointFile.setUploadID(id);
                        if (fileUploadComplete != null) {
                            fileUploadComplete.onFinsh(reportTask, pollingPointFile);
                        }
                    }
                } catch (Exception ex) {
                    // Any other exception, such as an unparsable reply, appends its message and
                    // ends the batch with false.
                    ret = false;
                    sb.append(ex.getMessage());
                    break;
                }
            }
        }
        return ret;
    }
}
