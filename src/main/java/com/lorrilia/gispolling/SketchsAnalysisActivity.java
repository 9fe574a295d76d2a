/*
 * Opens a sketch analysis page in a WebView, built from the analysis service URL plus the project
 * id, data source and sketches passed as intent extras.
 */
package com.lorrilia.gispolling;

import android.os.Bundle;
import android.webkit.WebView;

public class SketchsAnalysisActivity extends BaseActivity {

	private WebView mWebView;

	private GisApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_analyse);

		mWebView = (WebView) findViewById(R.id.webViewAnly);
		app = GisApplication.getCurrent();

		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");

		// Without extras no page is loaded.
		if (getIntent().getExtras() == null) {
			return;
		}

		try {
			int ds = getIntent().getExtras().getInt("ds");
			String proId = getIntent().getExtras().getString("id");
			String sketches = getIntent().getExtras().getString("sketchs");

			// Extras are appended as they are. With id P, ds 2 and sketchs S, the path ends
			// "/sketch?proId=P&dataSource=2&sketchs=S".
			mWebView.loadUrl(app.getServiceUrl(GisApplication.ServiceApi.Analysis)
					+ "/sketch?proId=" + proId + "&dataSource=" + ds + "&sketchs="+sketches);
		} catch (Exception e) {
		}
	}
}
