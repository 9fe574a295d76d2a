// Stand-in for com.esri.core.tasks.SpatialRelationship of the ArcGIS Runtime for Android (own code, members the app calls).
package com.esri.core.tasks;

/**
 * The Runtime's enum has more relations.
 */
public enum SpatialRelationship {
	/** The feature's geometry meets the query geometry. */
	INTERSECTS
}
