/*
 * Plain beans that fastjson fills from the server configuration. The map section holds the
 * starting extent and the operational layer services; the widget container lists widgets, each
 * with an id, a URL and a free-form config map. A field stays null when its key is absent from the
 * JSON. The nested classes are static, so they can be created without an outer instance.
 */
package org.dalnono.leas.entity;

import java.util.List;
import java.util.Map;

/**
 * 服务器配置 (/config), filled by fastjson: map.initExtent, map.operationalLayers and
 * widgetContainer.widgets.
 */
public class Configuration {
	/**
	 * The fields are private, so fastjson fills them through the setters.
	 */
	private MapConfig map;
	private WidgetContainer widgetContainer;

	public MapConfig getMap() {
		return map;
	}

	public void setMap(MapConfig map) {
		this.map = map;
	}

	public WidgetContainer getWidgetContainer() {
		return widgetContainer;
	}

	public void setWidgetContainer(WidgetContainer widgetContainer) {
		this.widgetContainer = widgetContainer;
	}

	public static class MapConfig {
		/**
		 * xmin, ymin, xmax, ymax
		 */
		private Map<String, Object> initExtent;
		/**
		 * The list keeps the order the layers have in the JSON.
		 */
		private List<Service> operationalLayers;

		public Map<String, Object> getInitExtent() {
			return initExtent;
		}

		public void setInitExtent(Map<String, Object> initExtent) {
			this.initExtent = initExtent;
		}

		public List<Service> getOperationalLayers() {
			return operationalLayers;
		}

		public void setOperationalLayers(List<Service> operationalLayers) {
			this.operationalLayers = operationalLayers;
		}
	}

	public static class WidgetContainer {
		private List<Widget> widgets;

		public List<Widget> getWidgets() {
			return widgets;
		}

		public void setWidgets(List<Widget> widgets) {
			this.widgets = widgets;
		}
	}

	public static class Widget {
		private String id;
		private String url;
		/**
		 * A raw Map whose keys and values are whatever the widget's config object holds.
		 */
		private Map config;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public Map getConfig() {
			return config;
		}

		public void setConfig(Map config) {
			this.config = config;
		}
	}
}
