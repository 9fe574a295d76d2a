// Stand-in for com.esri.core.tasks.query.QueryParameters of the ArcGIS Runtime for Android (own code, members the app calls).
package com.esri.core.tasks.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.tasks.SpatialRelationship;

/** What a feature table query keeps: features meeting the geometry and matching the where clause. */
public class QueryParameters {

	private boolean returnGeometry;
	private Geometry geometry;
	private SpatialRelationship spatialRelationship = SpatialRelationship.INTERSECTS;
	private String where;

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public boolean isReturnGeometry() {
		return returnGeometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
		this.spatialRelationship = spatialRelationship;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public String getWhere() {
		return where;
	}
}
