/*
 * Runs an online query against a map service layer in the background and reports the FeatureSet to
 * the main activity. doInBackground reads url and geometry from the first parameter map, asks for
 * all fields and geometries, and runs QueryTask.execute synchronously. onPostExecute passes the
 * result with the task index, detail and data source, which the setters must set before execute.
 */
package com.lorrilia.gispolling;

import android.os.AsyncTask;

import com.esri.core.geometry.Geometry;
import com.esri.core.map.FeatureSet;
import com.esri.core.tasks.ags.query.Query;
import com.esri.core.tasks.ags.query.QueryTask;

import java.util.Map;

/**
 * 联网 Query 任务
 */
public class AsyncQueryTask extends AsyncTask<Map, Void, FeatureSet> {
    private int taskIndex;
    private int dataSource;
    private Map detail;

    public void setTaskIndex(int taskIndex) {
        this.taskIndex = taskIndex;
    }

    public void setDataSource(int dataSource) {
        this.dataSource = dataSource;
    }

    public void setDetail(Map detail) {
        this.detail = detail;
    }

    @Override
    protected void onPostExecute(FeatureSet result) {
        GisApplication.getCurrent().getMainActivity().onSearchInsertResult(result, taskIndex, detail, dataSource);
    }

    @Override
    protected FeatureSet doInBackground(Map... params) {
        // params[0] must hold url; a missing entry throws NullPointerException on toString.
        String url = params[0].get("url").toString();

        Geometry geometry = (Geometry)params[0].get("geometry");

        Query query = new Query();
        query.setGeometry(geometry);
        // The wildcard asks the service for every attribute field.
        query.setOutFields(new String[]{"*"});
        query.setReturnGeometry(true);

        QueryTask qTask = new QueryTask(url);

        FeatureSet fs = null;
        try {
            // Any exception is only logged, leaving fs null, which onPostExecute still forwards.
            fs = qTask.execute(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fs;
    }
}
