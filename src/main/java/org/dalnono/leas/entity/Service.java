/*
 * Carries one map service as read from the server's configuration and turns it into the
 * LayerConfig the map uses. getLayerConfig copies the service's fields one for one, changing only
 * the URL and the type.
 */
package org.dalnono.leas.entity;

import com.lorrilia.gispolling.core.LayerConfig;

/**
 * 地图服务 (one of the /config operationalLayers), filled by fastjson.
 */
public class Service {
	private String id;
	private String name;
	/**
	 * relative to the system URL, e.g. "/arcgis/rest/services/DKXX/MapServer"
	 */
	private String url;
	private String type;
	private String category;
	private boolean visible = true;

	/**
	 * The map layer of a service: its URL is the system URL followed by the service's, and the
	 * server type "export" is shown as "dynamic".
	 */
	public static LayerConfig getLayerConfig(Service service, String systemURL) {
		// Every other type, null included, is passed through unchanged.
		String type = "export".equals(service.getType()) ? "dynamic" : service.getType();
		LayerConfig layerConfig = new LayerConfig();
		layerConfig.setId(service.getId());
		layerConfig.setName(service.getName());
		layerConfig.setUrl(systemURL + service.getUrl());
		layerConfig.setType(type);
		layerConfig.setCategory(service.getCategory());
		layerConfig.setVisible(service.isVisible());
		return layerConfig;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
