package com.lorrilia.gispolling;

import android.os.AsyncTask;

import com.esri.core.tasks.identify.IdentifyParameters;
import com.esri.core.tasks.identify.IdentifyResult;
import com.esri.core.tasks.identify.IdentifyTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 查询插入结果
 */
public class InsertPointTask extends
		AsyncTask<IdentifyParameters, Void, IdentifyResult[]> {
	protected static final Logger log = LoggerFactory
			.getLogger(InsertPointTask.class);
	private IdentifyTask mIdentifyTask;
	private String searchUrl;

	/**
	 * Stores the URL of the service to identify against.
	 */
	public InsertPointTask(String searchUrl) {
		this.searchUrl = searchUrl;
	}

	/**
	 * Runs on the UI thread before doInBackground, so the task always exists when doInBackground
	 * uses it.
	 */
	@Override
	protected void onPreExecute() {
		// Initialize IdentifyTask with the URL of the REST service to
		// query
		this.mIdentifyTask = new IdentifyTask(this.searchUrl);
	}

	/**
	 * Executes the identify operation with the first given parameters.
	 */
	@Override
	protected IdentifyResult[] doInBackground(IdentifyParameters... params) {
		// Stays null when no parameters are given or the identify fails; onPostExecute then passes
		// null on.
		IdentifyResult[] result = null;
		if (params != null && params.length > 0) {
			// Only the first parameter set is used; any others are ignored.
			try {

				result = this.mIdentifyTask.execute(params[0]);
			} catch (Exception e) {
				log.error(e.getMessage());
				e.printStackTrace();
				GisApplication.getCurrent().getMainActivity()
						.showErrorMessage("地图服务访问异常");
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(IdentifyResult[] result) {
		GisApplication.getCurrent().getMainActivity()
				.onSearchInsertResult(result);
	}
}
