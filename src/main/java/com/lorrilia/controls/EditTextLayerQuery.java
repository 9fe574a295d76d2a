/*
 * A labelled text input for a layer query: the constructor inflates a layout into this
 * LinearLayout and keeps the layout's title TextView and EditText, which the getters and setters
 * then read and write as plain strings.
 */
package com.lorrilia.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrilia.gispolling.R;

public class EditTextLayerQuery extends LinearLayout{
    private EditText edt_textvalue;
    private TextView txv_title;

    public EditTextLayerQuery(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.edittext_layerquery,this);

        // The lookups must come after inflate, because only then are the layout's children
        // attached to this view; before that findViewById returns null.
        txv_title = (TextView) findViewById(R.id.txv_title);
        edt_textvalue = (EditText) findViewById(R.id.edt_textvalue);
    }

    public String getInputText() {
        return edt_textvalue.getText().toString();
    }

    public void setInputText(String inputValue) {this.edt_textvalue.setText(inputValue);}


    public String getTitleText() {
        return txv_title.getText().toString();
    }

    public void setTitleText(String titleText) {
        this.txv_title.setText(titleText);
    }
}
