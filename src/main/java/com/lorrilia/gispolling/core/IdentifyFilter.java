/*
 * Holds the settings of one point-query filter as plain strings: the field name, the mapped field,
 * an index, the source type, a display name, and a key/value pair. It has only getters and
 * setters, with no checks or defaults, so every value stays null until it is set.
 */
package com.lorrilia.gispolling.core;

/**
 * 点查询过滤器
 *
 */
public class IdentifyFilter {
	private String fieldName;
	private String mapField;
	private String Index;
	private String sourceType;
	private String displayName;
	private String filterkey;
	private String filtervalue;
	
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public String getFieldName() {
		return fieldName;
	}
	public void setMapField(String mapField) {
		this.mapField = mapField;
	}
	public String getMapField() {
		return mapField;
	}
	public void setIndex(String index) {
		// The backing field is spelled Index, so the unqualified assignment needs no this prefix.
		Index = index;
	}
	public String getIndex() {
		return Index;
	}
	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}
	public String getSourceType() {
		return sourceType;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getDisplayName() {
		return displayName;
	}
	public String getFilterkey() {
		return filterkey;
	}
	public void setFilterkey(String filterkey) {
		this.filterkey = filterkey;
	}
	public String getFiltervalue() {
		return filtervalue;
	}
	public void setFiltervalue(String filtervalue) {
		this.filtervalue = filtervalue;
	}
	
	
	
}
