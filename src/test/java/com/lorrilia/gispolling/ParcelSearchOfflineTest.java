/*
 * Runs the parcel search against the offline data. Before logging in, each test puts onto the
 * emulated external storage whatever offlineData() places there, plus the assets' config.json. It
 * then downloads the server configuration, logs in as the inspector and opens the search through
 * the helpers statically imported from ParcelSearchTest. One test searches by the second query
 * row, opens the second parcel's attributes and finds one graphic at that parcel's map point. The
 * other expects the no-results toast, a closed progress dialog and the search form still in place.
 */
package com.lorrilia.gispolling;

import android.os.Environment;
import android.widget.ListView;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.lorrilia.controls.EditTextLayerQuery;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import static com.lorrilia.gispolling.ParcelSearchTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** J24 in the offline build: the parcel search reads the layer's shapefile. */
public class ParcelSearchOfflineTest extends AppTestBase {

    /** What the device's user puts on its storage: config.json and the offline data. */
    private static void copyToDevice() throws IOException {
        offlineData();
        // Files.copy throws if the target already exists or its gispolling folder is missing, so
        // copyToDevice runs once per test on fresh storage.
        Files.copy(Paths.get("src/main/assets/config.json"),
                new File(Environment.getExternalStorageDirectory(), "gispolling/config.json").toPath());
    }

    @Test
    public void searchListsParcelsFromTheShapefileAndShowsOne() throws IOException {
        copyToDevice();
        downloadServerConfiguration();
        MainActivity main = loginToMain("inspector", "123456");
        MapPropertySearchView search = openSearch(main);
        ((EditTextLayerQuery) rows(search).getChildAt(1)).setInputText("金山");
        search.findViewById(R.id.btnSearch).performClick();
        waitUntil(() -> search.getCurType() == MapPropertySearchView.ViewType.DataList);

        ListView list = results(search);
        assertEquals("[地块名称:金山社区地块, 地块名称:金山工业地块]", texts(list, R.id.txtUserName, R.id.txtProjectName).toString());
        // A fresh row view for position 1 is built and clicked; its handler refills the same
        // listResult with that feature's attributes, so results(search) is read again below.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("[地块编号DK3205070005, 地块名称金山工业地块, 权属单位苏州金山实业有限公司, 面积180000.0, 行政代码320507]",
                texts(results(search), R.id.txtProjectKey, R.id.txtProjectValue).toString());
        MapView map = main.getMap().getMap();
        Point onScreen = map.toScreenPoint(new Point(68700, 57900));
        // getGraphicIDs with a 1 pixel tolerance around the screen position of (68700, 57900) must
        // find exactly one graphic, the one drawn for the chosen parcel.
        assertEquals(1, MapOprations.getGraphicLayer(map).getGraphicIDs((float) onScreen.getX(), (float) onScreen.getY(), 1).length);
    }

    @Test
    public void nothingFoundInTheShapefileSaysSo() throws IOException {
        copyToDevice();
        downloadServerConfiguration();
        MapPropertySearchView search = openSearch(loginToMain("inspector", "123456"));
        ((EditTextLayerQuery) rows(search).getChildAt(0)).setInputText("金山工业区");
        search.findViewById(R.id.btnSearch).performClick();
        waitUntil(() -> ShadowToast.showedToast("没有结果返回"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(MapPropertySearchView.ViewType.Search, search.getCurType());
    }
}
