/*
 * Inflates a row with an icon, a text label and a checkbox image, and ties its checked state to
 * the visibility of an optional map Layer. A click calls Toggle, which goes through setChecked.
 * setChecked acts only when the value really changes: it repaints the checkbox and shows or hides
 * the layer through setCheckboxState, then notifies the registered CheckChangeable. The checked
 * and unchecked drawables can be replaced, but a new drawable only appears on the next state
 * change.
 */
package com.lorrilia.gispolling;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrilia.gispolling.core.CheckChangeable;
import com.esri.android.map.Layer;

public class GisLayerViewItem extends LinearLayout implements View.OnClickListener
{
	/**
	 * Drawable ids for the two checkbox states; onCreate sets the defaults, and setCheckedImage
	 * and setUnCheckedImage replace them.
	 */
	private int uncheckedState;
	private int checkedState;
	private ImageView imageView;
	private TextView textView;	
	private ImageView checkbox;
	/**
	 * Starts false, so a new item is unchecked until setChecked(true) or a click.
	 */
	private boolean checked;
	private CheckChangeable checkChangeable;
	private Layer layer;
	
	public GisLayerViewItem(Context context) 
	{
		super(context);
		this.onCreate();
	}
	
	public GisLayerViewItem(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		this.onCreate();
	}
	
	private void onCreate()
	{
		inflate(getContext(), R.layout.view_layer_content_item, this);	
		
		imageView = (ImageView)findViewById(R.id.layerItemImage);
		textView = (TextView)findViewById(R.id.layerItemText);
		checkbox = (ImageView)findViewById(R.id.layerItemCheckbox);
		
		this.uncheckedState = R.drawable.unchecked;
		this.checkedState = R.drawable.checked;
		// No layer can be set yet at this point, so this call only paints the unchecked drawable.
		this.setCheckboxState();
		
		this.setOnClickListener(this);
		this.setImage(R.drawable.ico_select_confirm);
	}	
	
	private void setCheckboxState()
	{
		if (checked)
		{
			// The layer is optional; without one, only the checkbox image changes.
			if(getLayer()!=null)
				getLayer().setVisible(true);
			
			checkbox.setBackgroundResource(this.checkedState);
		}
		else
		{
			if(getLayer()!=null)
				getLayer().setVisible(false);
			
			checkbox.setBackgroundResource(this.uncheckedState);
		}
	}
	
	public CharSequence getText()
	{
		return textView.getText();
	}
	
	public void setText(CharSequence text)
	{
		textView.setText(text);	
	}
	
	public boolean isChecked()
	{
		return this.checked;
	}

	public void setChecked(boolean isChecked)
	{
		// Passing the current value again does nothing, so the listener is never called twice for
		// the same state.
		if (this.checked != isChecked)
		{
			this.checked = isChecked;
			this.setCheckboxState();
			if (this.checkChangeable != null)
			{
				this.checkChangeable.checkStateChanged(this, this.checked);
			}
		}
	}
	
	public void setCheckChangedListener(CheckChangeable checker)
	{
		this.checkChangeable = checker;
	}
	
	public void setImage(int resId)
	{
		imageView.setBackgroundResource(resId);
	}
	
	public void setCheckedImage(int resId)
	{
		// Only stored here; the checkbox shows it at the next state change, not now.
		this.checkedState = resId;
	}
	
	public void setUnCheckedImage(int resId)
	{
		this.uncheckedState = resId;
	}
	
	public void Toggle()
	{
		if (this.checked)
		{
			this.setChecked(false);
		}
		else
		{
			this.setChecked(true);
		}
	}
	
	@Override
	public void onClick(View v) 
	{		
		this.Toggle();
	}
	
	public void setLayer(Layer layer)
	{
		// Layer visibility is not synced here; it follows the checked state only after the next
		// setChecked call that changes the value.
		this.layer = layer;
	}
	
	public Layer getLayer()
	{
		return this.layer;
	}
}
