// Stand-in for com.esri.core.table.FeatureTable of the ArcGIS Runtime for Android (own code, members the app calls).
package com.esri.core.table;

import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.query.QueryParameters;

/**
 * The Runtime's queryFeatures returns a Future, not void.
 */
public abstract class FeatureTable {

	/** Runs the query and answers through the callback (onError on any failure) before returning. */
	public abstract void queryFeatures(QueryParameters parameters, CallbackListener<FeatureResult> callback);
}
