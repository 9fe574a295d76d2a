/*
 * Checks insert mode against offline shapefiles. A tapped parcel becomes a new point at the
 * parcel's centre, with its outline as an unclosed four-corner sketch. A type listed twice is
 * handled by a shared helper. With two layers queried on separate threads, every layer's hits are
 * shown whatever order the threads finish in.
 */
package com.lorrilia.gispolling;

import android.view.View;

import org.dalnono.leas.entity.PollingPoint;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;

/** J7 in the offline build: a tap in insert mode queries the task's layers in the device's shapefiles. */
public class InsertPointOfflineTest extends PointTestBase {

    @Test
    public void aTappedParcelInTheShapefileBecomesANewPoint() throws Exception {
        offlineData();
        // The argument is the inspection type of the running task.
        MainActivity main = runningTask(1);
        menu(main, "插入巡查点");
        View popup = insertAt(main, 68300, 57400);
        assertShown(popup);
        // Each hit reads "n、 图层:<layer>----<alias>:<value>".
        assertEquals("1、 图层:地块----地块名称:东港村一组地块", text(popup, R.id.tvInsertPoint));

        popup.findViewById(R.id.btnOk).performClick();
        PollingPoint point = pointOf(pointPage(main, "Create"));
        assertEquals("DK3205060001", point.getmOlId());
        assertEquals("东港村村民委员会", point.getProperties().get("QSDW"));
        // The point is the parcel's centre, not the tap: x from 68000 to 68400 gives 68200, and y
        // from 57200 to 57600 gives 57400.
        assertEquals("68200.0,57400.0", point.getmPoint());
        // the parcel's own outline, without /projectInfo
        assertEquals(Arrays.asList("68000.0,57200.0", "68000.0,57600.0", "68400.0,57600.0", "68400.0,57200.0"),
                Arrays.asList(point.getSketchArray()));
    }

    @Test
    public void aTypeListedTwiceSearchesTheShapefilesOfItsFirstEntryAndTheSearchEnds() throws Exception {
        offlineData();
        MainActivity main = runningTask(1);
        insertWithTypesListedTwice(main);
    }

    @Test
    public void theHitsOfEveryLayerAreShownWhicheverLayerAnswersLast() throws Exception {
        offlineData();
        // Type 3 queries both the parcel layer and the project layer.
        MainActivity main = runningTask(3);
        menu(main, "插入巡查点");
        View popup = insertAt(main, 68300, 57400);
        assertEquals("2", text(popup, R.id.txv_resultcount));
        // the hits in the order the layers answered
        Set<String> hits = new HashSet<>();
        // The leading page number is dropped, since which hit comes first depends on which layer
        // answered first.
        hits.add(text(popup, R.id.tvInsertPoint).substring(1));
        popup.findViewById(R.id.ibtn_nextresult).performClick();
        hits.add(text(popup, R.id.tvInsertPoint).substring(1));
        assertEquals(new HashSet<>(Arrays.asList("、 图层:地块----地块名称:东港村一组地块",
                "、 图层:项目红线----项目名称:东港村安置房项目")), hits);

        // At this point only the project layer has a feature.
        popup = insertAt(main, 70200, 58600);
        assertEquals("1、 图层:项目红线----项目名称:西塘物流园项目", text(popup, R.id.tvInsertPoint));

        // each layer's shapefile is read on its own thread: the parcel is found whichever answers first
        popup = insertAt(main, 68100, 57300);
        assertEquals("1、 图层:地块----地块名称:东港村一组地块", text(popup, R.id.tvInsertPoint));
    }
}
