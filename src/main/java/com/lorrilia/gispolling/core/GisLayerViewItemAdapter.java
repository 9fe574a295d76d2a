/*
 * Plain data holder for one layer entry: a name, an int Drawable value and a map service URL, all
 * public and mutable.
 */
package com.lorrilia.gispolling.core;

public class GisLayerViewItemAdapter
{
    public String Name;
    public int Drawable;
    public String mapServiceUrl;

    /**
     * Leaves both strings null and Drawable zero.
     */
    public GisLayerViewItemAdapter()
    {

    }

    public GisLayerViewItemAdapter(String name, int drawable,String serviceurl)
    {
        this.Name = name;
        this.Drawable = drawable;
        this.mapServiceUrl = serviceurl;
    }
}
