/*
 * Tests how Config takes its starting extent and its online layers from a server Configuration
 * parsed with fastjson, how the saved config is read back after a restart, and how
 * LayerType.valueOfX maps type strings. The first test applies the same configuration twice and
 * then applies one that has no layers. The second test saves an edited config and restarts the
 * app. It then damages the saved file and restarts again, expecting the default settings and a
 * toast.
 */
package com.lorrilia.gispolling;

import com.alibaba.fastjson.JSON;
import com.lorrilia.gispolling.core.Config;
import com.lorrilia.gispolling.core.LayerType;

import org.dalnono.leas.entity.Configuration;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The rules J3 and J4 rest on: core.Config's server configuration, its file, and LayerType. */
public class ConfigTest extends AppTestBase {

    /**
     * Two operational layers with relative URLs, one of type "export" and one "tiled". The extent
     * has negative and fractional bounds, so the printed form of each double is checked.
     */
    private static final String SERVER = "{\"map\":{\"initExtent\":{\"xmin\":100,\"ymin\":-5.5,\"xmax\":2000,\"ymax\":3000.25},"
            + "\"operationalLayers\":[{\"id\":\"A\",\"name\":\"甲\",\"type\":\"export\",\"url\":\"/arcgis/rest/services/A/MapServer\"},"
            + "{\"id\":\"B\",\"name\":\"乙\",\"type\":\"tiled\",\"url\":\"/b/MapServer\"}]}}";

    /**
     * Joins the four bounds with spaces, using Java's double printing, so a bound of 100 prints as
     * "100.0".
     */
    private static String extent(Config c) {
        return c.getXMin() + " " + c.getYMin() + " " + c.getXMax() + " " + c.getYMax();
    }

    @Test
    public void setConfigurationTakesTheExtentAndRebuildsOnlyTheOnlineLayers() {
        Config c = GisApplication.getCurrent().createDefaultConfig();
        c.setSystemURL("http://gis:8080");
        c.setConfiguration(JSON.parseObject(SERVER, Configuration.class));
        // The same configuration is applied a second time. The list below still holds each online
        // layer only once, so a repeat call replaces the online layers instead of appending to
        // them.
        c.setConfiguration(JSON.parseObject(SERVER, Configuration.class));
        assertEquals("100.0 -5.5 2000.0 3000.25", extent(c));
        assertEquals(List.of("行政区块 Offline mnt/ext_sdcard/localcache/jbnt", "基础地理 Offline mnt/sdcard/localcache/jsyd",
                "甲 Dynamic http://gis:8080/arcgis/rest/services/A/MapServer", "乙 Tiled http://gis:8080/b/MapServer"),
                SettingsTest.names(c.getLayers()));

        // This configuration has no initExtent and an empty layer list. The earlier extent is
        // kept, and only the two offline layers remain.
        c.setConfiguration(JSON.parseObject("{\"map\":{\"operationalLayers\":[]}}", Configuration.class));
        assertEquals("100.0 -5.5 2000.0 3000.25", extent(c));
        assertEquals(2, c.getLayers().size());
    }

    @Test
    public void theSavedConfigIsReadBackWithItsOwnLayersAndADamagedOneGivesTheDefaults() throws Exception {
        GisApplication app = GisApplication.getCurrent();
        Config c = app.getConfig();
        c.setConfiguration(JSON.parseObject(SERVER, Configuration.class));
        // After the first layer is removed, the list is [基础地理, 甲, 乙], so index 1 below is layer 甲.
        c.getLayers().remove(0);
        c.getLayers().get(1).setUrl(c.getSystemURL() + "/edited/MapServer");
        // The text "0.5,-0.25" is split into the X and Y offsets; only Y is checked after the
        // restart.
        c.setOffset("0.5,-0.25");
        app.saveConfig();

        Config read = SettingsTest.restart();
        assertEquals(SettingsTest.names(c.getLayers()), SettingsTest.names(read.getLayers()));
        // This config's system URL was never changed here, so it reads back as the test server's
        // base URL.
        assertEquals(server.getBaseUrl(), read.getSystemURL());
        assertEquals("100.0 -5.5 2000.0 3000.25", extent(read));
        assertEquals(-0.25, read.getOffsetY(), 0);
        // The raw server Configuration is saved beside the edited layers: its second operational
        // layer is still "B".
        assertEquals("B", read.getConfiguration().getMap().getOperationalLayers().get(1).getId());

        // A truncated JSON document cannot be parsed, so the next start falls back to the default
        // config.
        Files.write(configFile().toPath(), "{\"systemURL\":".getBytes(StandardCharsets.UTF_8));
        assertEquals("http://leas.example:5631", SettingsTest.restart().getSystemURL());
        assertEquals("系统检测到还没有设置相关参数,请转到设置页面配置参数!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void layerTypeValueOfXIgnoresCaseAndShowsExportAsDynamic() {
        assertEquals(LayerType.Tiled, LayerType.valueOfX("TILED"));
        assertEquals(LayerType.Dynamic, LayerType.valueOfX("dynamic"));
        assertEquals(LayerType.Dynamic, LayerType.valueOfX("Export"));
        assertEquals(LayerType.Offline, LayerType.valueOfX("offline"));
        assertEquals(LayerType.CustomWebMap, LayerType.valueOfX("customwebmap"));
        // A null type string gives None and does not throw.
        assertEquals(LayerType.None, LayerType.valueOfX(null));
    }
}
