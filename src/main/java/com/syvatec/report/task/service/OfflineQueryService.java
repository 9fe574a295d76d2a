/*
 * Runs a feature query against a local shapefile on a background thread and reports the outcome to
 * a caller-supplied callback through a Handler. The constructor stores the geometry, layer name,
 * where clause and callback, and builds a Handler that turns message codes 0 to 3 into callback
 * calls. doQuery builds the shapefile path from the layer name and adds optional spatial and
 * attribute filters to QueryParameters. It then sends a Message whose code records success, query
 * error, missing file or empty layer name. The setters change the fields that doQuery reads.
 */
package com.syvatec.report.task.service;

import android.os.Handler;
import android.os.Message;

import com.lorrilia.gispolling.MainApplication;
import com.esri.core.geodatabase.ShapefileFeatureTable;
import com.esri.core.geometry.Geometry;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureResult;
import com.esri.core.table.FeatureTable;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.query.QueryParameters;

import java.io.File;
import java.io.FileNotFoundException;

public class OfflineQueryService {
    private Geometry mGeometry;
    private String mLayerName;
    private String mWhere;
    private OnOfflineQeuryCallBack mOnOfflineQeuryCallBack;
    private Handler mHandler;

    public OfflineQueryService(Geometry geometry, String layerName, String where,
                               OnOfflineQeuryCallBack onOfflineQeuryCallBack) {
        mGeometry=geometry;
        mLayerName=layerName;
        mWhere=where;
        mOnOfflineQeuryCallBack=onOfflineQeuryCallBack;
        // The no-argument Handler binds to the Looper of the thread running this constructor, so
        // the callback runs there rather than on the query thread. The codes are 0 for an empty
        // layer name, 1 for success with the result in obj, 2 for a query error and 3 for a
        // missing file; any other code is ignored.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    if (mOnOfflineQeuryCallBack != null) {
                        mOnOfflineQeuryCallBack.onCallBack(null, false, "图层名称为空!");
                    }
                } else if(msg.what==1){
                    // The cast holds because doQuery puts a FeatureResult in obj only alongside
                    // code 1.
                    FeatureResult result= (FeatureResult) msg.obj;
                    if (mOnOfflineQeuryCallBack != null) {
                        mOnOfflineQeuryCallBack.onCallBack(result, true, "");
                    }
                }
                else if(msg.what==2){
                    if (mOnOfflineQeuryCallBack!=null){
                        mOnOfflineQeuryCallBack.onCallBack(null,false,"查询出错!");
                    }
                }
                else if(msg.what==3){
                    if (mOnOfflineQeuryCallBack!=null){
                        mOnOfflineQeuryCallBack.onCallBack(null,false,"未找到离线数据文件!");
                    }
                }

            }
        };

    }


    public void doQuery(){
        // A single Message is filled in by whichever path finishes, either the listener or the
        // catch block, and is then handed to the Handler.
        final Message message=new Message();
        // A null or empty layer name is reported as code 0 without starting a thread or touching
        // the file system.
        if (mLayerName==null||"".equals(mLayerName)){
            message.obj=null;
            message.what=0;
            mHandler.sendMessage(message);
        }
        else {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // For example, layer "roads" resolves to
                        // BASE_FOLDER/offlinedata/data/roads/roads.shp, so the folder and the file
                        // must both carry the layer name.
                        String path = MainApplication.BASE_FOLDER + File.separator + "offlinedata" + File.separator + "data" + File.separator +mLayerName+File.separator+mLayerName+".shp";
                        FeatureTable table = new ShapefileFeatureTable(path);
                        QueryParameters queryParameters = new QueryParameters();
                        queryParameters.setReturnGeometry(true);
                        // The spatial filter is added only when a geometry is set, and it keeps
                        // features that intersect it; without one, every feature passes this
                        // stage.
                        if (mGeometry != null) {
                            queryParameters.setGeometry(mGeometry);
                            queryParameters.setSpatialRelationship(SpatialRelationship.INTERSECTS);
                        }
                        // An empty or null where clause adds no attribute filter.
                        if (mWhere != null && !"".equals(mWhere)) {
                            queryParameters.setWhere(mWhere);
                        }
                        // Results arrive through the listener, which posts code 1 with the
                        // FeatureResult or code 2 on error, where obj is left unset.
                        table.queryFeatures(queryParameters, new CallbackListener<FeatureResult>() {
                            @Override
                            public void onCallback(FeatureResult result) {
                                message.obj = result;
                                message.what = 1;
                                mHandler.sendMessage(message);
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                message.what = 2;
                                mHandler.sendMessage(message);

                            }
                        });
                    } catch (FileNotFoundException e) {
                        message.what=3;
                        mHandler.sendMessage(message);
                    }

                }
            }.start();
        }
    }


    /**
     * success is true only with a non-null result and an empty message; on failure the result is
     * null and msg holds fixed error text.
     */
    public interface OnOfflineQeuryCallBack {
        public void onCallBack(FeatureResult result, boolean success, String msg);
    }

    public Geometry getmGeometry() {
        return mGeometry;
    }

    /**
     * The thread reads these fields when it runs, so setting them before calling doQuery affects
     * that query.
     */
    public void setmGeometry(Geometry mGeometry) {
        this.mGeometry = mGeometry;
    }

    public String getmLayerName() {
        return mLayerName;
    }

    public void setmLayerName(String mLayerName) {
        this.mLayerName = mLayerName;
    }

    public String getmWhere() {
        return mWhere;
    }

    public void setmWhere(String mWhere) {
        this.mWhere = mWhere;
    }

    public OnOfflineQeuryCallBack getmOnOfflineQeuryCallBack() {
        return mOnOfflineQeuryCallBack;
    }

    public void setmOnOfflineQeuryCallBack(OnOfflineQeuryCallBack mOnOfflineQeuryCallBack) {
        this.mOnOfflineQeuryCallBack = mOnOfflineQeuryCallBack;
    }


}
