/*
 * Edits the map service list opened from the settings screen and checks what the settings then
 * hold. openList clicks the settings entry, checks that the intent names the list activity, and
 * starts the list from that intent. addRow uses the action-bar item and returns the appended row.
 * back sends a back key down and returns whether the list handled it. Rows reach the configuration
 * only when back accepts them all; the first test then leaves settings and restarts to check what
 * was kept.
 */
package com.lorrilia.gispolling;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.lorrilia.gispolling.core.Config;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4: the map service list, opened from the settings screen. */
public class MapServiceListTest extends AppTestBase {

    private static MapServerConfigActivity openList(SystemSettingActivity settings) {
        click(settings, R.id.txv_mapsurlconfig);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(MapServerConfigActivity.class.getName(), intent.getComponent().getClassName());
        return start(MapServerConfigActivity.class, intent).get();
    }

    private static LinearLayout rows(MapServerConfigActivity list) {
        return list.findViewById(R.id.llayout_mapserver);
    }

    /** The action bar's "添加" item. */
    private static View addRow(MapServerConfigActivity list) {
        menu(list, "添加");
        // The row the menu item adds is the last child of the rows layout.
        return rows(list).getChildAt(rows(list).getChildCount() - 1);
    }

    /**
     * type is the spinner position; the saved names below show 0 as Dynamic, 1 as Tiled, 2 as
     * Offline and 3 as CustomWebMap.
     */
    private static void setRow(View row, String url, int type) {
        ((EditText) row.findViewById(R.id.edit_mapurl)).setText(url);
        ((Spinner) row.findViewById(R.id.spinner_mapurl)).setSelection(type);
    }

    private static boolean back(MapServerConfigActivity list) {
        // Returns false when the list refuses to close.
        return list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void layersAddedEditedAndRemovedAreSavedWithTheSettings() throws Exception {
        SystemSettingActivity settings = SettingsTest.openSettings();
        MapServerConfigActivity list = openList(settings);
        // Three layers are configured to begin with.
        assertEquals(3, rows(list).getChildCount());
        View first = rows(list).getChildAt(0);
        assertEquals("动态图层", ((Spinner) first.findViewById(R.id.spinner_mapurl)).getSelectedItem());
        assertEquals("离线地图", ((Spinner) rows(list).getChildAt(1).findViewById(R.id.spinner_mapurl)).getSelectedItem());

        // After this deletion, index 1 is the third of the original three rows.
        first.findViewById(R.id.btn_mapurl_delete).performClick();
        setRow(rows(list).getChildAt(1), "mnt/sdcard/localcache/dk", 2);
        setRow(addRow(list), "arcgis/rest/services/DKXX/MapServer", 0);
        // Back writes the rows into the settings' config and finishes the list.
        back(list);
        assertTrue(list.isFinishing());

        // Leaving through the return button and then restarting shows that the change was kept,
        // not only held in memory.
        click(settings, R.id.btnReturn);
        Config c = SettingsTest.restart();
        // Each name reads as name, type and URL; the added dynamic row has no name, so it shows
        // null, and its relative path gets the server base prepended, while the offline paths stay
        // as typed.
        assertEquals(List.of("行政区块 Offline mnt/ext_sdcard/localcache/jbnt", "基础地理 Offline mnt/sdcard/localcache/dk",
                "null Dynamic " + server.getBaseUrl() + "/arcgis/rest/services/DKXX/MapServer"), SettingsTest.names(c.getLayers()));
    }

    @Test
    public void rowsAreCheckedAndTheirUrlsCompletedByType() {
        SystemSettingActivity settings = SettingsTest.openSettings();
        MapServerConfigActivity list = openList(settings);
        View row = addRow(list);
        // An empty address keeps the list open with a toast and leaves the config's three layers
        // unchanged.
        assertFalse(back(list));
        assertEquals("服务地址不能为空，请检查..", ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
        assertEquals(3, settings.getConfig().getLayers().size());

        setRow(row, "tiles/suzhou", 1);
        setRow(addRow(list), "data/offline", 2);
        setRow(addRow(list), "http://127.0.0.1:1/webmap", 3);
        setRow(addRow(list), server.getBaseUrl() + "/arcgis/rest/services/XMHX/MapServer", 1);
        back(list);
        // Relative tiled paths get the server base prepended, while offline paths, the custom web
        // map's full URL and an already absolute tiled URL stay as typed; subList(3, 7) skips the
        // three layers present before.
        assertEquals(List.of("null Tiled " + server.getBaseUrl() + "/tiles/suzhou", "null Offline data/offline",
                "null CustomWebMap http://127.0.0.1:1/webmap",
                "null Tiled " + server.getBaseUrl() + "/arcgis/rest/services/XMHX/MapServer"),
                SettingsTest.names(settings.getConfig().getLayers()).subList(3, 7));
    }
}
