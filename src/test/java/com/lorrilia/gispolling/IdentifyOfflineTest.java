/*
 * Loads the device's offline shapefiles and long-presses a parcel. Checks the identify popup's
 * layer list, hit count and first attribute, the highlight graphic, and the five-row attribute
 * page opened from the popup. It then switches to the second layer in analysis mode and expects a
 * toast instead of a new activity.
 */
package com.lorrilia.gispolling;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.esri.core.geometry.Point;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J10 in the offline build: a long press identifies the features under it in the device's shapefiles. */
public class IdentifyOfflineTest extends PointTestBase {

    @Test
    public void aLongPressShowsTheShapefileFeaturesUnderItAndTheirAttributes() throws Exception {
        offlineData();
        MainActivity main = mainScreen();
        // At 1:5000 the press tolerance is small, so only the pressed parcel is hit ("1" below).
        main.getMap().zoomToScale(new Point(68300, 57400), 5000);
        View popup = identifyAt(main, 68300, 57400);
        Spinner layers = popup.findViewById(R.id.spn_identifylayername);
        // The layers with hits are listed in the spinner, parcels first.
        assertEquals(2, layers.getAdapter().getCount());
        assertEquals("地块", layers.getAdapter().getItem(0));
        assertEquals("1", text(popup, R.id.txv_resultcount));
        // a shapefile names no display field: the first attribute is shown
        assertEquals("OBJECTID", text(popup, R.id.txt_identifyitemname));
        assertEquals("1", text(popup, R.id.txt_identifyiteminfo));
        // (68010, 57210) lies just inside the parcel's corner, so exactly one graphic there shows
        // the parcel is highlighted.
        Point s = main.getMap().toScreenPoint(new Point(68010, 57210));
        assertEquals(1, MapOprations.getGraphicLayer(main.getMap())
                .getGraphicIDs((float) s.getX(), (float) s.getY(), 1).length);

        popup.findViewById(R.id.btn_resultinfo).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        IdentifyViewActivity attributes = Robolectric.buildActivity(IdentifyViewActivity.class, next).setup().get();
        ListView rows = attributes.findViewById(R.id.lv_identify);
        // Five attribute rows, labelled by their aliases. The area value is a double, shown as
        // "160000.0".
        assertEquals(5, rows.getAdapter().getCount());
        IdentifyTest.assertRow(rows, 1, "地块名称", "东港村一组地块");
        IdentifyTest.assertRow(rows, 3, "面积(平方米)", "160000.0");

        // no analysis of shapefile features
        layers.setSelection(1);
        // Idling the looper lets the spinner's selection listener run before the popup is read
        // again.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("项目红线", ((Spinner) popup.findViewById(R.id.spn_identifylayername)).getSelectedItem());
        // Turns analysis mode on. Tapping the info row then shows the toast and starts no
        // activity.
        main.getMap().btnAnalysis.performClick();
        popup.findViewById(R.id.tr_inforow).performClick();
        assertEquals("离线模式无法分析", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
