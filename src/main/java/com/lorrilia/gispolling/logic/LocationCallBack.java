/*
 * A one-method callback that hands its implementer each computed location as an ArcGIS Point.
 */
package com.lorrilia.gispolling.logic;

import com.esri.core.geometry.Point;

/**
 * Told the device's location, projected to the map's coordinates, when GisApplication.startLocation(LocationCallBack)
 * asked for it.
 */
public interface LocationCallBack {

	void onLocationCompute(Point point);
}
