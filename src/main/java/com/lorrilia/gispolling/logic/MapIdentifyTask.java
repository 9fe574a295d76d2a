/*
 * Sends one identify request to a map-service URL on AsyncTask's background thread and delivers
 * the outcome on the UI thread. The constructor keeps the URL, a layer name used only in the
 * failure log, the pressed point and the iterator over the layers still to search. onPostExecute
 * passes the point and that same iterator back, so the activity resumes the layer walk where it
 * stopped. A failure never reaches the activity as an exception, only as a null array.
 */
package com.lorrilia.gispolling.logic;

import android.os.AsyncTask;
import android.util.Log;

import com.esri.android.map.Layer;
import com.esri.core.geometry.Point;
import com.esri.core.tasks.identify.IdentifyParameters;
import com.esri.core.tasks.identify.IdentifyResult;
import com.esri.core.tasks.identify.IdentifyTask;
import com.lorrilia.gispolling.GisApplication;

import java.util.Iterator;

/**
 * Identifies one map-service layer at the long-pressed point, then hands the results (null on
 * failure) to the main activity, which goes on with the next layer of searchLayers or closes the
 * identify dialog.
 */
public class MapIdentifyTask extends AsyncTask<IdentifyParameters, Void, IdentifyResult[]> {

	private static final String TAG = "MapIdentifyTask";

	private String searchUrl;
	private String layerName;
	private Point identifyPoint;
	/**
	 * Shared with the activity and never advanced here, so its position is wherever the caller
	 * left it.
	 */
	private Iterator<Layer> searchLayers;

	public MapIdentifyTask(String url, String layerName, Point identifyPoint, Iterator<Layer> searchLayers) {
		this.searchUrl = url;
		this.layerName = layerName;
		this.identifyPoint = identifyPoint;
		this.searchLayers = searchLayers;
	}

	@Override
	protected IdentifyResult[] doInBackground(IdentifyParameters... params) {
		IdentifyResult[] results = null;
		// Only the first parameter set is used; with none, results stays null, the same as a
		// failed request.
		if (params != null && params.length > 0) {
			try {
				results = new IdentifyTask(searchUrl).execute(params[0]);
			} catch (Exception e) {
				Log.v(TAG, "IdentifyResult:图层[" + layerName + "]网络访问异常:" + e.getMessage());
			}
		}
		return results;
	}

	@Override
	protected void onPostExecute(IdentifyResult[] results) {
		// Runs on the UI thread, so the activity may touch views; null here means a failure or no
		// parameters.
		GisApplication.getCurrent().getMainActivity().onIdentifyPostExecute(results, identifyPoint, searchLayers);
	}
}
