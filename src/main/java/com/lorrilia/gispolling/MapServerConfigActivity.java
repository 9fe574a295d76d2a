/*
 * Lets the user edit the list of map layers held in the app config. onCreate inflates one row (URL
 * field, layer-type spinner, delete button) for each configured LayerConfig, the menu's add item
 * appends empty rows, and each row's delete button removes its own row. On Back,
 * getUrlsformControls rebuilds the LayerConfig list from the rows in screen order and writes it to
 * the config before finishing; if any row fails validation, the key event is consumed and the
 * screen stays open. Rows and configs are linked through view tags: a delete button's tag is its
 * row, and a row's tag is the LayerConfig it was loaded from.
 */
package com.lorrilia.gispolling;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.lorrilia.gispolling.core.LayerConfig;
import com.lorrilia.gispolling.core.LayerType;
import com.lorrilia.gispolling.util.UUIDUtil;

import java.util.ArrayList;

/**
 * 配置地图服务
 */

public class MapServerConfigActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener {

	private LayoutInflater inflater;
	/**
	 * Holds one inflated item_server_config row per layer; the order of its children becomes the
	 * saved layer order.
	 */
	private LinearLayout layout_mapurl;
	/**
	 * Kept so onMenuItemClick can recognise the add item by reference.
	 */
	private MenuItem mi_addmapurl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_server_config);

		inflater = getLayoutInflater();
		layout_mapurl = (LinearLayout) findViewById(R.id.llayout_mapserver);

		ArrayList<LayerConfig> layers = app.getConfig().getLayers();
		setLayersToControls(layers);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ArrayList<LayerConfig> mapList = getUrlsformControls();
			// A null list means some row failed validation and a toast was already shown;
			// returning false leaves the activity open so the user can correct the row.
			if (mapList == null)
				return false;
			try {
				// The layers are replaced only after every row validated; if setLayers throws, the
				// trace is printed and the activity is not finished here.
				app.getConfig().setLayers(mapList);
				this.finish();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		mi_addmapurl = menu.add(0, 1, 0, "添加").setIcon(R.drawable.ico_mapurl_add);
		mi_addmapurl.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mi_addmapurl.setOnMenuItemClickListener(this);
		return true;
	}

	public boolean onMenuItemClick(MenuItem item) {
		boolean result = false;
		// Compared by reference with the item built in onCreateOptionsMenu; any other item is
		// reported as unhandled.
		if (item == mi_addmapurl) {
			createItemMapUrlControl();
			result = true;
		}
		return result;
	}

	/**
	 * 从控件中取得地图配置参数
	 */
	private ArrayList<LayerConfig> getUrlsformControls() {
		// Rows are read in order, and the first row with no type or an empty trimmed URL shows a
		// toast and turns the whole result into null, discarding the rows already collected.
		ArrayList<LayerConfig> mapUrlList = new ArrayList<LayerConfig>();
		for (int i = 0; i < layout_mapurl.getChildCount(); i++) {
			View v = layout_mapurl.getChildAt(i);
			EditText edit_url = (EditText) v.findViewById(R.id.edit_mapurl);
			String urledit = edit_url.getText().toString().trim();

			Spinner urlspinner = (Spinner) v.findViewById(R.id.spinner_mapurl);
			String layertype = urlspinner.getSelectedItem().toString();
			if (layertype.length() == 0) {
				Toast.makeText(this, "请选择服务类型，请检查..", Toast.LENGTH_SHORT).show();
				mapUrlList = null;
				break;
			}

			if (urledit.length() == 0) {
				Toast.makeText(this, "服务地址不能为空，请检查..", Toast.LENGTH_SHORT).show();
				mapUrlList = null;
				break;
			}

			LayerConfig layerconfig;
			// Rows loaded from config carry their LayerConfig as the tag, so it is updated in
			// place and its other fields are kept; rows added from the menu have no tag and get a
			// new LayerConfig.
			if (v.getTag() != null && v.getTag() instanceof LayerConfig) {
				layerconfig = (LayerConfig) v.getTag();
			} else {
				layerconfig = new LayerConfig();
			}

			// URLs that already contain the system URL plus "/", and offline-map entries, are
			// stored as typed; other values not starting with "http" are taken as relative, e.g.
			// with system URL S, "tiles/a" is stored as S + "/tiles/a".
			if (urledit.contains(this.app.getConfig().getSystemURL() + "/")) {
				layerconfig.setUrl(urledit);
			} else if (layertype.equalsIgnoreCase("离线地图")) {
				layerconfig.setUrl(urledit);
			} else if (!urledit.startsWith("http")) {
				layerconfig.setUrl(this.app.getConfig().getSystemURL() + "/" + urledit);
			} else
				layerconfig.setUrl(urledit);

			layerconfig.setLayerType(getLayerType(layertype));

			mapUrlList.add(layerconfig);
		}
		return mapUrlList;

	}

	/**
	 * 取得图层类型
	 */
	private LayerType getLayerType(String layerspiner) {
		// Labels that match none of the four names fall back to Dynamic.
		LayerType defaulttype = LayerType.Dynamic;
		if ("动态图层".equalsIgnoreCase(layerspiner)) {
			defaulttype = LayerType.Dynamic;
		}
		if ("瓦片图层".equalsIgnoreCase(layerspiner)) {
			defaulttype = LayerType.Tiled;
		}
		if ("离线地图".equalsIgnoreCase(layerspiner)) {
			defaulttype = LayerType.Offline;
		}
		if ("自定义地图".equalsIgnoreCase(layerspiner)) {
			defaulttype = LayerType.CustomWebMap;
		}
		return defaulttype;
	}

	private String layerTypeName(LayerType layertype) {
		// Inverse of getLayerType, used to preselect the spinner; a null type also yields the
		// Dynamic label.
		String typeName = "动态图层";
		if (layertype == null)
			return typeName;
		switch (layertype) {
		case Dynamic:
			typeName = "动态图层";
			break;
		case Tiled:
			typeName = "瓦片图层";
			break;
		case Offline:
			typeName = "离线地图";
			break;
		case CustomWebMap:
			typeName = "自定义地图";
			break;
		default:
			typeName = "动态图层";
			break;
		}
		return typeName;
	}

	/**
	 * 从配置设置到控件中
	 */
	private void setLayersToControls(ArrayList<LayerConfig> layers) {
		// A null or empty list leaves the container without rows.
		if (layers == null || layers.size() <= 0) {
			return;
		}
		for (final LayerConfig layer : layers) {
			View view = inflater.inflate(R.layout.item_server_config, null);
			ImageButton btn = (ImageButton) view.findViewById(R.id.btn_mapurl_delete);

			EditText edit_url = (EditText) view.findViewById(R.id.edit_mapurl);
			edit_url.setText(layer.getUrl());

			Spinner mapurlspinner = (Spinner) view.findViewById(R.id.spinner_mapurl);
			String[] layerTypes = getResources().getStringArray(R.array.layertypes);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, layerTypes);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mapurlspinner.setAdapter(adapter);
			PollingPointActivity.setSpinnerItemSelectedByValue(mapurlspinner, layerTypeName(layer.getLayerType()));

			// The button's tag lets its click handler find the row to remove; the row's tag
			// carries the LayerConfig that getUrlsformControls later updates.
			btn.setTag(view);
			view.setTag(layer);
			layout_mapurl.addView(view);
			btn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					View item_view = (View) v.getTag();
					layout_mapurl.removeView(item_view);
				}
			});
		}
	}

	/**
	 * 新增一个图层控件
	 */
	private void createItemMapUrlControl() {
		// Builds the same row as setLayersToControls but with an empty URL and no LayerConfig tag,
		// so saving creates a new LayerConfig for it.
		View view = inflater.inflate(R.layout.item_server_config, null);
		ImageButton btn = (ImageButton) view.findViewById(R.id.btn_mapurl_delete);
		Spinner mapurlspinner = (Spinner) view.findViewById(R.id.spinner_mapurl);
		String[] layerTypes = getResources().getStringArray(R.array.layertypes);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, layerTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mapurlspinner.setAdapter(adapter);
		btn.setTag(view);
		layout_mapurl.addView(view);
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				View item_view = (View) v.getTag();
				layout_mapurl.removeView(item_view);

			}

		});

	}
}
