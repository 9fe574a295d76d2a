// Stand-in for com.esri.core.map.Field of the ArcGIS Runtime for Android (own code, members the app calls).
package com.esri.core.map;

/** A layer field as the service describes it: its name and alias. */
public class Field {

	private final String name;
	private final String alias;

	public Field(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}
}
