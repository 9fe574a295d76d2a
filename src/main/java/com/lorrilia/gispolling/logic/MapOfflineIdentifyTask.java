/*
 * Runs an offline spatial query on a local shapefile in the background and hands back the matching
 * features. The caller passes one Map holding a "layerName" string and an optional "geometry".
 * doInBackground turns the name into a shapefile path and starts an asynchronous intersect query.
 * It then blocks on a latch until the query's callback stores its answer in a shared field, and
 * returns that field. The nested adapter shows identify results as plain black-on-white text rows,
 * one fixed attribute per row.
 */
package com.lorrilia.gispolling.logic;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.lorrilia.gispolling.MainApplication;
import com.esri.android.action.IdentifyResultSpinnerAdapter;
import com.esri.android.map.Layer;
import com.esri.core.geodatabase.ShapefileFeatureTable;
import com.esri.core.geometry.Geometry;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureResult;
import com.esri.core.table.FeatureTable;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.identify.IdentifyResult;
import com.esri.core.tasks.query.QueryParameters;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@Deprecated
public class MapOfflineIdentifyTask extends AsyncTask<Map, Void, FeatureResult> {

	private static final String TAG = "MapIdentifyTask";

	private Iterator<Layer> searchLayers;
	
	
	public MapOfflineIdentifyTask(Iterator<Layer> searchLayers) {
		this.searchLayers = searchLayers;
	}

	@Override
	protected void onPreExecute() {

	}
	
	/**
	 * Written only by the query's success callback and read once the latch opens. It stays null
	 * when no params are given, when the query errors, or when opening the table throws.
	 */
	private FeatureResult featureResult;
	
	/**
	 * The two casts run before the try block. A map entry of the wrong type therefore fails the
	 * task with ClassCastException rather than being caught and printed.
	 */
	@Override
	protected FeatureResult doInBackground(Map... params) {
		if ((params != null) && (params.length > 0)) {
			// # Grab the layer we are identifying
			String layerName = (String)params[0].get("layerName");

			// # Grab the geometry to query with
			Geometry geo=(Geometry)params[0].get("geometry");		
						
			try {
				
				// The layer name is used both as the folder and as the file stem. A layerName of
				// "roads" gives BASE_FOLDER/offlinedata/data/roads/roads.shp.
				String shapeFilePath = MainApplication.BASE_FOLDER + File.separator + "offlinedata" + File.separator + "data" + File.separator + layerName + File.separator + layerName +".shp";
				FeatureTable shapeTable=new ShapefileFeatureTable(shapeFilePath);
				
				QueryParameters queryParameters=new QueryParameters();
				// Each returned feature carries its shape as well as its attributes.
				queryParameters.setReturnGeometry(true);
				 
				// With a null geometry no spatial filter is set, so the query spans the whole
				// table.
				if(geo!=null){
					queryParameters.setGeometry(geo);
					queryParameters.setSpatialRelationship(SpatialRelationship.INTERSECTS);
				}
				// A latch of count one turns the callback-based query into a blocking call. Both
				// callbacks count it down, so await returns on success and on error alike.
				final CountDownLatch answered = new CountDownLatch(1);
				shapeTable.queryFeatures(queryParameters, new CallbackListener<FeatureResult>() {

					@Override
					public void onCallback(FeatureResult result) {
						// The query result reaches the caller only through this field, which
						// doInBackground returns once either callback has run.
						featureResult=result;
						answered.countDown();
					}

					@Override
					public void onError(Throwable throwable) {
						// The field is left untouched here, so doInBackground returns null for a
						// failed query.
						throwable.printStackTrace();
						answered.countDown();
					}
					
				});
				// This blocks the AsyncTask worker thread, not the UI thread, until one of the
				// callbacks has run.
				answered.await();
				
			} catch (Exception e) {
				// Exceptions from opening the shapefile or from waiting are printed and swallowed,
				// and the method then returns the field as it stands.
				e.printStackTrace();
			}
		}
		return featureResult;	
	}
	
	@Override
	protected void onPostExecute(FeatureResult result) {
			
	}

	/**
	 * This is an inner, non-static class, so it can only be built through an instance of the
	 * enclosing task.
	 */
	public class MyIdentifyAdapter extends IdentifyResultSpinnerAdapter {

		// # member variables
		String m_show = null;
		int currentDataViewed = -1;
		List<IdentifyResult> resultList;
		Context m_context;

		public MyIdentifyAdapter(Context activity, List<IdentifyResult> results) {
			super(activity, results);
			resultList = results;
			m_context = activity;
		}

		/**
		 * A new TextView is built on every call and convertView is ignored. The text is the value
		 * under the fixed attribute key, or null (an empty row) when that key is absent.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String outputVal = null;
			// The position indexes resultList, which is the same list given to the superclass
			// constructor.
			IdentifyResult curResult = resultList.get(position);
			if (curResult.getAttributes().containsKey("权属单位名称"))
				outputVal = curResult.getAttributes().get("权属单位名称").toString();

			TextView txtView = new TextView(m_context);
			txtView.setText(outputVal);
			txtView.setTextColor(Color.BLACK);
			txtView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			txtView.setBackgroundColor(Color.WHITE);

			return txtView;
		}
	}
}
