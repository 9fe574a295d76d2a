/*
 * Queries a local shapefile for one layer in the background and hands the result to the main
 * activity. doInBackground takes a map with layerName and an optional geometry and opens the
 * matching shapefile as a ShapefileFeatureTable. It runs the asynchronous queryFeatures and blocks
 * on a latch until a callback fires. onPostExecute then passes the result, which may be null, to
 * onSearchInsertResult together with the task index, detail and data source. Those three values
 * are set through the setters, which must therefore be called before execute.
 */
package com.lorrilia.gispolling;

import android.os.AsyncTask;

import com.esri.core.geodatabase.ShapefileFeatureTable;
import com.esri.core.geometry.Geometry;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureResult;
import com.esri.core.table.FeatureTable;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.query.QueryParameters;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 离线Query 任务
 */
@Deprecated
public class AsyncOfflineQueryTask extends AsyncTask<Map, Void, FeatureResult> {
    private int taskIndex;
    private int dataSource;
    private Map detail;

    private boolean flag = false;

    private FeatureResult featureResult;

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
    protected void onPostExecute(FeatureResult result) {
        // Runs on the UI thread after doInBackground returns, with result null if the file was
        // missing, the wait was interrupted or the query failed.
        GisApplication.getCurrent().getMainActivity().onSearchInsertResult(result, taskIndex, detail, dataSource);
    }

    @Override
    protected FeatureResult doInBackground(Map... params) {
        // Both fields are written by the callbacks on another thread; resetting featureResult here
        // makes a failed query return null.
        flag = false;

        featureResult = null;

        // params[0] must hold layerName, since toString on a missing entry throws
        // NullPointerException.
        String layerName = params[0].get("layerName").toString();

        Geometry geometry = (Geometry) params[0].get("geometry");

        try {
            // For layerName roads this builds BASE_FOLDER/offlinedata/data/roads/roads.shp, so
            // each layer sits in a folder of its own name.
            String shapeFilePath = MainApplication.BASE_FOLDER + File.separator + "offlinedata" +
                    File.separator + "data" + File.separator + layerName + File.separator + layerName + ".shp";

            @SuppressWarnings("deprecation")
            FeatureTable featureTable = new ShapefileFeatureTable(shapeFilePath);

            final QueryParameters queryParameters = new QueryParameters();
            queryParameters.setReturnGeometry(true);

            // Without a geometry no spatial filter or relationship is set on the query.
            if (geometry != null) {
                queryParameters.setGeometry(geometry);

                queryParameters.setSpatialRelationship(SpatialRelationship.INTERSECTS);
            }

            // The success callback stores its result in featureResult, which is what this method
            // returns once either callback has run. onError leaves featureResult null.
            final CountDownLatch answered = new CountDownLatch(1);
            featureTable.queryFeatures(queryParameters, new CallbackListener<FeatureResult>() {
                @Override
                public void onCallback(FeatureResult result) {
                    flag = true;

                    featureResult = result;
                    answered.countDown();
                }

                @Override
                public void onError(Throwable throwable) {
                    flag = true;

                    throwable.printStackTrace();
                    answered.countDown();
                }
            });
            // Blocks this background thread until one callback counts down; both callbacks do, so
            // either outcome releases it.
            answered.await();

        } catch (FileNotFoundException | InterruptedException e) {
            // A missing shapefile, or an interrupted wait, is only logged, and the task then
            // returns null.
            e.printStackTrace();
        }

        return featureResult;
    }
}
