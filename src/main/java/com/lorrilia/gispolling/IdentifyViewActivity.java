/*
 * Shows the attributes of one identified map feature as a list of key/value rows. The layer name
 * and an attribute map come from the intent extras, and the "fields" array of the application's
 * identify configuration is parsed into IdentifyFilter entries. Each entry whose sourcetype
 * matches the layer name becomes a row labelled with its display name and filled from the
 * attribute map, inserted at the entry's configured index. An optional filterkey/filtervalue pair
 * limits that row to features whose attribute has that value. The rows are then bound to a
 * SimpleAdapter.
 */
package com.lorrilia.gispolling;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lorrilia.gispolling.core.IdentifyFilter;
import com.esri.core.tasks.identify.IdentifyResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentifyViewActivity extends Activity {
	
	/**
	 * Each row map holds "key" and "value". One empty placeholder is added per parsed config
	 * entry, so an insert at any configured index from 0 up to the entry count stays in range.
	 */
	List<Map<String, Object>> list_identifys = new ArrayList<Map<String,Object>>();
	List<IdentifyFilter> identifyFilters = new ArrayList<IdentifyFilter>();
	/**
	 * Starts empty; it is replaced by the IdentifyResult layer name and then by a "layerName"
	 * attribute, whichever comes last.
	 */
	String layername = "";
	private ListView lvIdentifyResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_identify_view);
		
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			
			IdentifyResult identity = (IdentifyResult) bundle.getSerializable("identity");
			if(identity!=null)
				layername = identity.getLayerName();
			
			HashMap<String, Object> hmap_identify = (HashMap<String, Object>) bundle.getSerializable("attribute");
			
			// When both are present, the attribute value wins over the IdentifyResult layer name.
			if (hmap_identify != null && hmap_identify.containsKey("layerName")) {
				layername = (String) hmap_identify.get("layerName");
			}
			
			// Without attributes the activity returns here, so the list view is left without an
			// adapter.
			if(hmap_identify==null || hmap_identify.isEmpty() || hmap_identify.size()==0)
				return;
			
			List<Map<String, Object>> listMap = new ArrayList<Map<String, Object>>();
			if(GisApplication.getCurrent().getIdentifyFields()!=null)
			{
				JSONObject identifyFields =GisApplication.getCurrent().getIdentifyFields();
				if(identifyFields.has("fields"))
				{
					try {
						JSONArray fieldsarray = identifyFields.getJSONArray("fields");
						// A JSONException ends parsing at the failing entry. Entries parsed before
						// it are kept, and the catch ignores the error.
						for (int i = 0; i < fieldsarray.length(); i++) {
							JSONObject jsobj = fieldsarray.getJSONObject(i);
							if(jsobj!=null)
							{																
								IdentifyFilter ifilter = new IdentifyFilter();
								Map<String, Object> map = new HashMap<String, Object>();
								if(jsobj.has("displayname"))
									ifilter.setDisplayName(jsobj.getString("displayname"));
								if(jsobj.has("fieldname"))
									ifilter.setFieldName(jsobj.getString("fieldname"));
								if(jsobj.has("mapfield"))
									ifilter.setMapField(jsobj.getString("mapfield"));
								if(jsobj.has("index"))
									ifilter.setIndex(jsobj.getString("index"));
								if(jsobj.has("sourcetype"))
									ifilter.setSourceType(jsobj.getString("sourcetype"));							
								if(jsobj.has("filterkey"))
									ifilter.setFilterkey(jsobj.getString("filterkey"));
								if(jsobj.has("filtervalue"))
									ifilter.setFiltervalue(jsobj.getString("filtervalue"));
								
								identifyFilters.add(ifilter);
								list_identifys.add(new HashMap<String, Object>());
							}
						}
					} catch (JSONException e) {
					}
				}
			}
					
			
			for(IdentifyFilter identiitem : identifyFilters)
			{	
				String disname = identiitem.getDisplayName();
				String fieldname = identiitem.getFieldName();
				String fieldindex = identiitem.getIndex();
				// Every config entry needs a numeric index string; a missing or non-numeric one
				// throws NumberFormatException from parseInt.
				int index = Integer.parseInt(fieldindex);
				String mapfieldname = identiitem.getMapField();
				String sourcetype = identiitem.getSourceType();
				
				// The match is case-insensitive, and every config entry needs a sourcetype for the
				// comparison.
				if(sourcetype.equalsIgnoreCase(layername))
				{
					// An entry without a filter key adds a row for every feature of this layer.
					if(identiitem.getFilterkey() == null || "".equals(identiitem.getFilterkey()))
					{
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("key", disname);
						// The attribute named by fieldname is tried first, then the one named by
						// mapfield; if neither exists, the value is empty.
						if(hmap_identify.containsKey(fieldname))
						{
							map.put("value", getValue(hmap_identify.get(fieldname)));
						}
						else if(hmap_identify.containsKey(mapfieldname))
						{
							map.put("value", getValue(hmap_identify.get(mapfieldname)));
						}
						else
							map.put("value", "");
						
						// add(index, ...) inserts and shifts later elements right rather than
						// replacing a placeholder. For example, with [p0, p1] and index 0, the
						// list becomes [row, p0, p1].
						list_identifys.add(index, map);
					}
					else
					{
						String filterKey = identiitem.getFilterkey();
						if(hmap_identify.containsKey(filterKey))
						{
							// equals compares the configured string with the raw attribute, so
							// only an equal String matches; a numeric attribute such as 5 never
							// equals "5".
							if(identiitem.getFiltervalue().equals(hmap_identify.get(filterKey)))
							{
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("key", disname);
								if(hmap_identify.containsKey(fieldname))
								{
									map.put("value", getValue(hmap_identify.get(fieldname)));
								}
								else if(hmap_identify.containsKey(mapfieldname))
								{
									map.put("value", getValue(hmap_identify.get(mapfieldname)));
								}
								else
									map.put("value", "");
								
								list_identifys.add(index, map);
							}
						}
					}
					
				}
			}					
		}
		
		// drop the placeholder entries that were never filled
		int size = list_identifys.size();
		// After a removal, i and size both step back. This rechecks the element that shifted into
		// slot i and keeps the bound equal to the shrinking list size.
		for (int i = 0; i < size; i++) 
		{			
			Map<String, Object> entry = list_identifys.get(i);
			if(entry.get("key")==null)
			{
				list_identifys.remove(entry);
				i--;
				size--;
			}
		}
		lvIdentifyResult = (ListView)findViewById(R.id.lv_identify);
		SimpleAdapter adapter = new SimpleAdapter(this,
				list_identifys, R.layout.item_identifyresult,
				new String[] {"key","value"},
				new int[] {R.id.txt_key, R.id.txt_value});
		lvIdentifyResult.setAdapter(adapter);
		
		
	}
	
	
	
	/**
	 * Turns null and the literal text "null" or "Null" into an empty string so the row shows
	 * blank; any other value passes through unchanged.
	 */
	private Object getValue(Object value)
	{
		if(value == null || "null".equals(value) || "Null".equals(value))
		{
			return "";
		}
		
		return value;
	}

}
