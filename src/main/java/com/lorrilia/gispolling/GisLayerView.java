/*
 * Lists the map's non-graphics layers in a popup, each as a GisLayerViewItem that shows the
 * layer's name, an icon and its current visibility, and that holds the layer. showPopupWindow
 * stores the map in a static field before constructing the view, because the constructor reads
 * that field. The popup wraps its content and sits just below the anchor on the right.
 */
package com.lorrilia.gispolling;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;

/**
 * 图层列表控件,以弹出窗口方式显示非图形图层及其可见状态
 */
public final class GisLayerView extends HorizontalScrollView{
	private static final int[] location = {0,0};
    private static MapView mapView;

    private ScrollView root;
    private LinearLayout llayout;
	public GisLayerView(Context context) {
		super(context);
		onCreate();
	}
	
	private void onCreate() {
        final Context context = getContext();	
        root = new ScrollView(context);

        inflate(context, R.layout.view_layer_content, root);
        llayout = (LinearLayout) root.findViewById(R.id.layerRoot);
        if (mapView!=null){
	        if (mapView.getLayers().length>0){
	        	for (int i = 0; i < mapView.getLayers().length; i++) {
	        		// GraphicsLayer entries are skipped, so only the other layer types get an
	        		// item.
	        		if (mapView.getLayer(i) instanceof GraphicsLayer) {
	        			continue;
	        		}
	        		GisLayerViewItem item = new GisLayerViewItem(context);
	                item.setText(mapView.getLayer(i).getName());
	                item.setImage(R.drawable.ico_layer);
	                item.setChecked(mapView.getLayer(i).isVisible());
	                item.setLayer(mapView.getLayer(i));
	                llayout.addView(item);
				}
	        }
        }
        addView(root);
	}

	public GisLayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreate();
	}

	public static void showPopupWindow(View anchor, MapView map) {
        mapView=map;
        anchor.getLocationOnScreen(location);  //获取锚控件的屏幕坐标,location[1]是锚控件的top位置

        PopupWindow window = PopupView.createPopupWindow(new GisLayerView(anchor.getContext()), LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The popup is placed 20 px from the right edge, with its top at the anchor's top plus its
        // height plus 4.
        window.showAtLocation(
                        anchor.getRootView(),
                        Gravity.RIGHT|Gravity.TOP, 20,
                        location[1] + anchor.getHeight() + 4);  //在锚控件下方靠右显示
	}

}
