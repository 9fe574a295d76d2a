/*
 * Shows an analysis page in a WebView for a map feature passed in by an intent. onCreate reads the
 * IdentifyResult extra "analyse" and looks up that layer's data source through the main activity.
 * It then walks the comma-separated field names stored under PROID in the application's map
 * fields. The Analysis service URL is loaded with the first of those fields the feature carries as
 * proId, together with the data source. The URL is also shown in a toast, and without an extras
 * bundle, a feature or a PROID entry nothing is loaded.
 */
package com.lorrilia.gispolling;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.esri.core.tasks.identify.IdentifyResult;

import org.json.JSONException;

public class AnalyseActivity extends BaseActivity   {


    private WebView mWebView;
    private GisApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analyse);
        mWebView = (WebView) findViewById(R.id.webViewAnly);
        app = GisApplication.getCurrent();
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");

        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null){
            IdentifyResult identy = (IdentifyResult) bundle.getSerializable("analyse");
            if(identy != null){
                String layerName = identy.getLayerName();
                int dataSource = this.findDataSourceByLayerName(layerName);
                if(app.getMapFields().has("PROID")) {
                    try {
                        String[] proids = app.getMapFields().getString("PROID").split(",");
                        // split drops trailing empty strings, so only a PROID made solely of
                        // commas, such as ",", gives length 0 and takes the bare-URL branch; an
                        // empty PROID gives one empty name.
                        if(proids.length > 0) {
                            for (int i = 0; i < proids.length; i++) {
                                // The loop stops at the first field name the attributes contain,
                                // so order in PROID sets priority; if none match, no page is
                                // loaded.
                                if (proids[i] != null && identy.getAttributes().containsKey(proids[i])) {
                                    // The attribute is taken as text, so a numeric id gives its
                                    // digits.
                                    String proId = String.valueOf(identy.getAttributes().get(proids[i]));
                                    // For example proId 12 and dataSource 3 give the Analysis URL
                                    // followed by ?proId=12&dataSource=3.
                                    String url = app.getServiceUrl(GisApplication.ServiceApi.Analysis) + "?proId=" + proId + "&dataSource=" + dataSource;
                                    Toast.makeText(this, url, Toast.LENGTH_LONG).show();
                                    mWebView.loadUrl(url);
                                    break;
                                }
                            }
                        }else{
                            mWebView.loadUrl(app.getServiceUrl(GisApplication.ServiceApi.Analysis));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Delegates to the lookup by layer name that the main activity's getPMM() provides.
     */
    private int findDataSourceByLayerName(String layerName){
        return this.app.getMainActivity().getPMM().getDataSourceByLayerName(layerName);
    }
}
