/*
 * Checks online identify, which runs on a long press. At 1:5000 a single parcel is found,
 * highlighted and opened in the attribute page. At 1:100000 several hits are paged and the second
 * layer's project opens the analysis page with its id. Closing the popup clears the highlight, and
 * an empty area gives a toast. The last test calls onIdentifyPostExecute directly with a feature
 * that has a null display value and a numeric id. It checks the fallback text and the analysis URL
 * built from that id.
 */
package com.lorrilia.gispolling;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import com.esri.android.map.Layer;
import com.esri.core.geometry.Point;
import com.esri.core.tasks.identify.IdentifyResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10 online: a long press identifies the map-service layers' features under it (MapIdentifyTask, /identify). */
public class IdentifyTest extends PointTestBase {

    @Test
    public void aLongPressShowsTheFeaturesUnderItAndTheirAttributes() throws Exception {
        MainActivity main = mainScreen();
        // At 1:5000 the tolerance covers only the pressed parcel.
        main.getMap().zoomToScale(new Point(68300, 57400), 5000);
        View popup = identifyAt(main, 68300, 57400);
        Spinner layers = popup.findViewById(R.id.spn_identifylayername);
        assertEquals(2, layers.getAdapter().getCount());
        assertEquals("地块", layers.getAdapter().getItem(0));
        assertEquals("项目红线", layers.getAdapter().getItem(1));
        assertEquals("1", text(popup, R.id.txv_resultcount));
        // The parcel layer's display field DKMC and its value are shown.
        assertEquals("DKMC", text(popup, R.id.txt_identifyitemname));
        assertEquals("东港村一组地块", text(popup, R.id.txt_identifyiteminfo));
        // the parcel is highlighted: its corner is drawn
        Point s = main.getMap().toScreenPoint(new Point(68010, 57210));
        assertEquals(1, MapOprations.getGraphicLayer(main.getMap())
                .getGraphicIDs((float) s.getX(), (float) s.getY(), 1).length);

        popup.findViewById(R.id.btn_resultinfo).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        IdentifyViewActivity attributes = Robolectric.buildActivity(IdentifyViewActivity.class, next).setup().get();
        ListView rows = attributes.findViewById(R.id.lv_identify);
        // The attribute page lists all five fields, keyed by alias.
        assertEquals(5, rows.getAdapter().getCount());
        assertRow(rows, 0, "地块编号", "DK3205060001");
        assertRow(rows, 2, "权属单位", "东港村村民委员会");
        assertRow(rows, 4, "行政代码", "320506");
    }

    @Test
    public void theResultsArePagedByLayerAndOpenTheAnalysisPageInAnalysisMode() throws Exception {
        MainActivity main = mainScreen();
        // about 130 m of tolerance: the parcels beside the pressed one are hit too
        main.getMap().zoomToScale(new Point(68300, 57400), 100000);
        View popup = identifyAt(main, 68300, 57400);
        View previous = popup.findViewById(R.id.ibtn_preresult);
        View next = popup.findViewById(R.id.ibtn_nextresult);
        // More than one hit is needed for paging to be tested.
        int hits = Integer.parseInt(text(popup, R.id.txv_resultcount));
        assertTrue(hits > 1);
        String first = text(popup, R.id.txt_identifyiteminfo);
        // Next moves to the second hit. The first previous press returns to the first hit, and the
        // second press stays there because there is no earlier page.
        next.performClick();
        assertNotEquals(first, text(popup, R.id.txt_identifyiteminfo));
        previous.performClick();
        previous.performClick();
        assertEquals(first, text(popup, R.id.txt_identifyiteminfo));

        Spinner layers = popup.findViewById(R.id.spn_identifylayername);
        // Selecting the second layer shows its own hits, with the project layer's display field
        // XMMC.
        layers.setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("XMMC", text(popup, R.id.txt_identifyitemname));
        assertEquals("东港村安置房项目", text(popup, R.id.txt_identifyiteminfo));

        main.getMap().btnAnalysis.performClick();
        popup.findViewById(R.id.tr_inforow).performClick();
        Intent next2 = shadowOf(main).getNextStartedActivity();
        assertEquals(AnalyseActivity.class.getName(), next2.getComponent().getClassName());
        AnalyseActivity analysis = Robolectric.buildActivity(AnalyseActivity.class, next2).setup().get();
        // The project's id XM2023001 becomes proId; this online analysis uses dataSource=2.
        assertEquals(server.getBaseUrl() + "/leas/mobile/analysis/sketch/less?proId=XM2023001&dataSource=2",
                shadowOf((WebView) analysis.findViewById(R.id.webViewAnly)).getLastLoadedUrl());
        // Analysis mode is switched off once the analysis page has been opened.
        assertFalse(main.isanlyse);

        popup.findViewById(R.id.ibtn_closepopup).performClick();
        Point s = main.getMap().toScreenPoint(new Point(68300, 57400));
        // Closing the popup removes the highlight at the pressed point.
        assertEquals(0, MapOprations.getGraphicLayer(main.getMap())
                .getGraphicIDs((float) s.getX(), (float) s.getY(), 1).length);
        // Nothing is found in this area, so the empty-result toast is shown.
        main.getMap().zoomToScale(new Point(90000, 100000), 5000);
        identifyAt(main, 90000, 100000);
        assertEquals("查询结果为空！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFeatureWithoutItsDisplayValueAndWithANumericIdIsShownAndAnalysed() throws Exception {
        MainActivity main = mainScreen();
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("OBJECTID", 7);
        // The display field's value is null, and the project id is a number rather than a string.
        attributes.put("XMMC", null);
        attributes.put("XMBH", 2024004);
        // as the identify task hands on what the last layer found
        main.onIdentifyPostExecute(new IdentifyResult[] {new IdentifyResult("项目红线", "XMMC", attributes,
                new Point(70200, 58600))}, new Point(70200, 58600), Collections.<Layer>emptyIterator());
        // Runs the posted UI work, so the popup exists before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View popup = shadowOf(application).getLatestPopupWindow().getContentView();
        // With no display value, "7", the OBJECTID, is shown instead.
        assertEquals("7", text(popup, R.id.txt_identifyiteminfo));

        main.getMap().btnAnalysis.performClick();
        popup.findViewById(R.id.tr_inforow).performClick();
        AnalyseActivity analysis = Robolectric.buildActivity(AnalyseActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The numeric XMBH 2024004 is turned into the proId text.
        assertEquals(server.getBaseUrl() + "/leas/mobile/analysis/sketch/less?proId=2024004&dataSource=2",
                shadowOf((WebView) analysis.findViewById(R.id.webViewAnly)).getLastLoadedUrl());
    }

    /**
     * Each adapter row is a map with "key" and "value". The value is compared through
     * String.valueOf, so a number such as 160000.0 compares as "160000.0".
     */
    static void assertRow(ListView rows, int i, String key, String value) {
        Map row = (Map) rows.getAdapter().getItem(i);
        assertEquals(key, row.get("key"));
        assertEquals(value, String.valueOf(row.get("value")));
    }
}
