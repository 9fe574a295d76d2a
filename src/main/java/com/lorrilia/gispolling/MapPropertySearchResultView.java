/*
 * A LinearLayout that shows search results in one ListView, filled by one of two overloads of
 * SetViewContent. The graphics overload shows one row per graphic, labelled by the configured
 * title field. The attribute overload shows one feature's fields that appear in a return-field
 * list, labelled by alias. Clicking a graphic row passes its attributes to the registered
 * listener, clears and highlights on the main activity's map, and stores the map state. The
 * constructor's call to onCreate must run before any SetViewContent call, since it finds
 * listResult.
 */
package com.lorrilia.gispolling;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lorrilia.gispolling.core.OnCustItemClickListener;
import com.lorrilia.gispolling.core.WWCLReturnField;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapPropertySearchResultView extends LinearLayout implements
		AdapterView.OnItemClickListener {

	private static final String TAG = "MapPropertySearchResultActivity";
	private ListView listResult;
	/**
	 * Set only when a non-empty list is shown. Row clicks index into this list, which is the same
	 * list the adapter holds, so positions line up.
	 */
	private List<Graphic> listGraphics;
	private OnResultClickListener resultListener;

	public interface OnResultClickListener {

		void OnItemClick(Map<String, Object> attributes);

	}

	// 用来记录TitleField
	private Map titleField;

	/**
	 * Used for layout inflation; it leaves titleField null, so every graphic row shows the
	 * not-configured message.
	 */
	public MapPropertySearchResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreate();
	}

	/**
	 * titleField must hold "name" and "alias" entries with non-null values, because getView calls
	 * toString on both.
	 */
	public MapPropertySearchResultView(Context context, Map titleField) {
		super(context);
		this.titleField = titleField;
		onCreate();
	}

	protected void onCreate() {
		inflate(getContext(), R.layout.activity_map_property_search_result,
				this);
		listResult = (ListView) findViewById(R.id.listResult);
	}

	/**
	 * A null or empty list leaves the current adapter and listGraphics unchanged.
	 */
	public void SetViewContent(List<Graphic> listGraphics) {
		if (listGraphics != null && listGraphics.size() > 0) {
			MapPropertyResultAdapter adapter = new MapPropertyResultAdapter(
					getContext(), listGraphics);
			listResult.setAdapter(adapter);
			this.listGraphics = listGraphics;
		}
	}

	/**
	 * Kept as a field; each call to the attribute overload starts it again with its feature's rows.
	 */
	List<Map<String, Object>> list_res = new ArrayList<Map<String, Object>>();

	/**
	 * Each attribute key is compared case-insensitively with every return-field name, and a match
	 * adds a row labelled with the field's alias. Keys with no matching field are left out. Row
	 * order follows HashMap iteration order, not field order. The attributes map must be a
	 * HashMap, or the cast throws.
	 */
	public void SetViewContent(Map<String, Object> attributes,
			List<WWCLReturnField> listFields) {
		if (attributes != null && attributes.size() > 0) {
			list_res = new ArrayList<Map<String, Object>>();
			HashMap<String, Object> hmap_identify = (HashMap<String, Object>) attributes;
			Iterator iter = hmap_identify.keySet().iterator();
			while (iter.hasNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				String key = iter.next().toString();
				Object val = hmap_identify.get(key);
				for (WWCLReturnField identifyfield : listFields) {
					if (identifyfield.getName().toLowerCase()
							.equals(key.toLowerCase())) {
						map.put("key", identifyfield.getAlias().toString());
						map.put("value", val);
						list_res.add(map);
					}
				}
			}
			SimpleAdapter adapter = new SimpleAdapter(getContext(), list_res,
					R.layout.item_map_property_info, new String[] { "key",
							"value" }, new int[] { R.id.txtProjectKey,
							R.id.txtProjectValue });

			listResult.setAdapter(adapter);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	public void SetOnItemClickListener(OnResultClickListener listener) {

		resultListener = listener;

	}

	/**
	 * Adapter over the list of graphics. Row clicks use the outer view's listGraphics and
	 * resultListener.
	 */
	public class MapPropertyResultAdapter extends BaseAdapter {

		public Context context;
		private List<Graphic> listInner = null;
		private LayoutInflater mInflater;
		private OnCustItemClickListener listener;

		public MapPropertyResultAdapter(Context context, List<Graphic> list) {
			mInflater = LayoutInflater.from(context);
			listInner = list;
			this.context = context;
		}

		public void setOnItemClickListener(OnCustItemClickListener listener) {
			this.listener = listener;
		}

		@Override
		public int getCount() {

			return listInner != null ? listInner.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return listInner.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// The click listener is attached only when a row view is first created. Because views
			// are recycled, it reads the position from the holder, not from this call's parameter.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.item_map_property_result, null);
				holder.txtUserName = (TextView) convertView
						.findViewById(R.id.txtUserName);

				holder.txtProjectName = (TextView) convertView
						.findViewById(R.id.txtProjectName);

				holder.imgBtn = (ImageView) convertView
						.findViewById(R.id.imgBtnArrRight);

				convertView.setTag(holder);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row view may be recycled, so read its current position
						int clickedPosition = ((ViewHolder) v.getTag()).position;
						Graphic selectedGc = listGraphics.get(clickedPosition);
						if (selectedGc != null) {

							if (resultListener != null) {
								resultListener.OnItemClick(selectedGc
										.getAttributes());
							}

							// 执行默认的高亮显示

							final MainActivity main = GisApplication
									.getCurrent().getMainActivity();
							if (main != null) {
								MapOprations.CleanGcsfromGclayer(main.getMap()
										.getMap());
								// Clears all graphics layers first, so only the chosen graphic
								// stays highlighted, then saves the map state after the highlight
								// has zoomed.
								MapOprations.HightShowGraphic(selectedGc, main
										.getMap().getMap(), getContext());
								GisApplication.getCurrent()
										.setMapStates(
												main.getMap().getMap()
														.retainState());
							}
						}
					}
				});
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Updated on every bind so that a recycled row's click reaches the graphic it now
			// shows.
			holder.position = position;

			// A graphic missing the title attribute shows an empty value after the alias and
			// colon.
			if (titleField != null) {
				// 返回的字段名称
				String titlfieldname = titleField.get("name").toString();
				String titlefieldalias = titleField.get("alias").toString();
				holder.txtUserName.setText(titlefieldalias + ":");
				Object titleValue = listInner.get(position).getAttributeValue(titlfieldname);
				holder.txtProjectName.setText(titleValue != null ? titleValue.toString() : "");
			} else {
				holder.txtUserName.setText("查询功能未配置TitleField,请检查！");
			}
			return convertView;
		}

		private final class ViewHolder {

			public TextView txtUserName;
			public TextView txtProjectName;
			public ImageView imgBtn;
			public int position;

		}
	}

}
