/*
 * Holds the list of widget layers, starting empty; getLayers returns the live list, so callers add
 * layers to it directly.
 */
package com.lorrilia.gispolling.core;

import java.util.ArrayList;

public class WWidgetConfig {
	private ArrayList<WWidgetConfigLayer> layers; 
	
	public WWidgetConfig()
	{
		layers=new ArrayList<WWidgetConfigLayer>();
	}

	/**
	 * @return the layers
	 */
	public ArrayList<WWidgetConfigLayer> getLayers() {
		return layers;
	}

	/**
	 * @param layers the layers to set
	 */
	public void setLayers(ArrayList<WWidgetConfigLayer> layers) {
		this.layers = layers;
	}
	
	
}
