// Stand-in for com.esri.core.tasks.ags.query.Query of the ArcGIS Runtime for Android (own code, members the app calls).
package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

/** The parameters of a map-service layer query; QueryTask sends them. */
public class Query {

	String where;
	Geometry geometry;
	boolean returnGeometry;
	SpatialReference outSpatialReference;
	String[] outFields;

	public void setWhere(String where) {
		this.where = where;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public void setOutSpatialReference(SpatialReference outSpatialReference) {
		this.outSpatialReference = outSpatialReference;
	}

	public void setOutFields(String[] outFields) {
		this.outFields = outFields;
	}
}
