/*
 * Shows the map's layer groups in a popup window. showPopupWindow stores the MapView in a static
 * field and then builds a controller. The controller's constructor inflates the list layout and,
 * when a map is set, fills the ExpandableListView with a GroupLayerAdapter built from the map's
 * layers and the app config. The popup is sized from the screen and placed near the top right,
 * just below the anchor.
 */
package com.lorrilia.gispolling;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.lorrilia.gispolling.core.Config;
import com.lorrilia.gispolling.core.GroupLayerAdapter;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;

/**
 * 图层控制面板,以弹出窗口方式显示地图图层分组列表
  */

public final class GisLayerController extends LinearLayout {
	/**
	 * One static buffer is shared by all calls and overwritten by each getLocationOnScreen.
	 */
	private static final int[] location = {0,0};
    private static MapView mapView;

    private LinearLayout root;
    private ExpandableListView layersView;
    private GisApplication app = GisApplication.getCurrent();

	public GisLayerController(Context context) {
		super(context);
		onCreate();
	}

    public GisLayerController(Context context, AttributeSet attrs){
        super(context, attrs);
        onCreate();
    }

	public GisLayerController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        onCreate();

	}
	private void onCreate() {
        final Context context = getContext();	
        root = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        root.setLayoutParams(layoutParams);
        root.setOrientation(VERTICAL);
        setLayoutParams(layoutParams);
        setOrientation(VERTICAL);




        inflate(context, R.layout.gis_layer_controller_layout, root);
        layersView = (ExpandableListView) root.findViewById(R.id.layersView);
        // The static map must be set before construction, so a controller inflated from XML before
        // any showPopupWindow call shows an empty list.
        if (mapView!=null){
            final Layer[] layers = mapView.getLayers();
            Config config = app.getConfig();
            GroupLayerAdapter groupLayerAdapter = new GroupLayerAdapter(layers, config, context);
            layersView.setAdapter(groupLayerAdapter);
            groupLayerAdapter.notifyDataSetChanged();
            // Every group is expanded so that all layers are visible when the popup opens.
            for (int i = 0; i<groupLayerAdapter.getGroupCount();i++){
                layersView.expandGroup(i);
            }
        }
        addView(root);
	}

	public static void showPopupWindow(View anchor, MapView map,Context context) {
        // The map is assigned before the controller is constructed because onCreate reads it.
        mapView=map;
        anchor.getLocationOnScreen(location);  //获取锚控件的屏幕坐标
        int[] wh= getWH(context);  //获取弹出窗口的宽与高

        PopupWindow window = PopupView.createPopupWindow(
        		new GisLayerController(anchor.getContext()), wh[0], wh[1]);

        // The popup sits 20 px from the right edge, and its top is the anchor's top plus its
        // height plus 4. For example, top 100 and height 48 give y 152.
        window.showAtLocation(
                        anchor.getRootView(),
                        Gravity.TOP | Gravity.RIGHT, 20,
                        location[1] + anchor.getHeight() + 4);
	}
	
	/**
	 * Returns 40% of the screen width and 60% of its height, so 1080x1920 gives 432x1152. Any
	 * exception falls back to 300x500.
	 */
	private static int[] getWH(Context context) {
		try {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(dm);
            return new int[] { (int)(dm.widthPixels * 0.40), (int)(dm.heightPixels * 0.6)  };

			} catch (Exception e) {
				return new int[] { 300, 500 }; 
				}
	}
}
