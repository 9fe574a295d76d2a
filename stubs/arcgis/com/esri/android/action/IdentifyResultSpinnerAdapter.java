// Stand-in for com.esri.android.action.IdentifyResultSpinnerAdapter of the ArcGIS Runtime for Android (own code,
// members the app calls).
package com.esri.android.action;

import java.util.List;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.esri.core.tasks.identify.IdentifyResult;

/** A spinner adapter over identify results, one row each. */
public class IdentifyResultSpinnerAdapter extends ArrayAdapter<IdentifyResult> {

	public IdentifyResultSpinnerAdapter(Context context, List<IdentifyResult> results) {
		super(context, android.R.layout.simple_spinner_item, results);
	}
}
