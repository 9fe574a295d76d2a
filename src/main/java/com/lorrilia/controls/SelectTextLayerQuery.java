/*
 * A labelled drop-down for a layer query. The constructor inflates its layout, turns each map in
 * labels that carries both a label and a value into a SpninerCellItem, and binds those items to
 * the spinner through an ArrayAdapter. getInputText returns GetID of the selected item, while the
 * title is plain text read and written through its own getter and setter.
 */
package com.lorrilia.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrilia.gispolling.R;
import com.lorrilia.gispolling.util.SpninerCellItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectTextLayerQuery extends LinearLayout {
    private TextView txv_title;
    private Spinner spinner;
    private List<Map> items;

    public SelectTextLayerQuery(Context context, List<Map> labels) {
        super(context);
        items=labels;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.selecttext_layerquery,this);

        txv_title = (TextView) findViewById(R.id.txv_title);
        spinner = (Spinner) findViewById(R.id.spinnerValue);

        List<SpninerCellItem> lst = new ArrayList<SpninerCellItem>();
        for(Map item : labels) {
            // Maps lacking either key are skipped, so three maps of which one has no value give a
            // spinner with two entries.
            if(item.containsKey("label") && item.containsKey("value")) {
                lst.add(new SpninerCellItem(item.get("value").toString(), item.get("label").toString()));
            }
        }
        ArrayAdapter<SpninerCellItem> adapter = new ArrayAdapter<SpninerCellItem>(context,
                android.R.layout.simple_spinner_item, lst);
        // The closed spinner uses simple_spinner_item and the open list uses
        // simple_spinner_dropdown_item; both show each item's toString.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    public String getInputText() {
        // getSelectedItem returns null when the spinner has no entries, for example when no map
        // had both keys, and the GetID call then throws.
        SpninerCellItem item = (SpninerCellItem)spinner.getSelectedItem();
        return item.GetID();
    }


    public String getTitleText() {
        return txv_title.getText().toString();
    }

    public void setTitleText(String titleText) {
        this.txv_title.setText(titleText);
    }
}
