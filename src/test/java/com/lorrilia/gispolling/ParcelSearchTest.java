/*
 * Drives the side menu's parcel search popup and checks its three views. Search holds the query
 * rows, DataList has one row per feature, and DataInfo shows one feature's attributes; the map
 * highlight is checked too. The static helpers openSearch, rows, results and texts are shared with
 * the offline test. The tests fill rows, click btnSearch and then wait until getCurType changes,
 * since the query answers asynchronously. One test builds MapPropertySearchResultView directly
 * from hand-made Graphic attributes, to check empty titles and that a repeated SetViewContent
 * replaces the rows.
 */
package com.lorrilia.gispolling;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.lorrilia.gispolling.core.WWCLReturnField;
import com.lorrilia.controls.EditTextLayerQuery;
import com.lorrilia.controls.SelectTextLayerQuery;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** J24: the side menu's parcel search against the back end's map service. */
public class ParcelSearchTest extends AppTestBase {

    /** Opens "地块查询" from the side menu and waits for the layer's query rows. */
    static MapPropertySearchView openSearch(MainActivity main) {
        openMenuEntry(main, "地块查询");
        // The popup is reached through the static CoverView.pwin that the menu entry shows; its
        // content is cast, so any other content fails with ClassCastException.
        MapPropertySearchView search = (MapPropertySearchView) CoverView.pwin.getContentView();
        // The query rows are added after the popup opens, not at once, so waiting for at least one
        // child keeps the tests' getChildAt calls from returning null.
        waitUntil(() -> rows(search).getChildCount() > 0);
        return search;
    }

    static ViewGroup rows(MapPropertySearchView search) {
        return (ViewGroup) search.findViewById(R.id.llayout_opration);
    }

    static ListView results(MapPropertySearchView search) {
        return (ListView) search.findViewById(R.id.listResult);
    }

    /** The texts of each row's two text views. */
    static List<String> texts(ListView list, int first, int second) {
        List<String> out = new ArrayList<String>();
        ListAdapter a = list.getAdapter();
        // Each row is built anew with a null convertView, so the result reflects the adapter's
        // data at call time, whatever is on screen.
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            // Concatenating with "" joins the two CharSequences with no separator: key 面积 and
            // value 160000.0 give 面积160000.0, while the ':' in list rows comes from the rows' own
            // texts.
            out.add(((TextView) row.findViewById(first)).getText() + "" + ((TextView) row.findViewById(second)).getText());
        }
        return out;
    }

    @Test
    public void searchListsParcelsAndShowsOneHighlightedOnTheMap() {
        downloadServerConfiguration();
        MainActivity main = loginToMain("inspector", "123456");
        MapPropertySearchView search = openSearch(main);
        ((EditTextLayerQuery) rows(search).getChildAt(0)).setInputText("东港");
        search.findViewById(R.id.btnSearch).performClick();
        waitUntil(() -> search.getCurType() == MapPropertySearchView.ViewType.DataList);

        ListView list = results(search);
        assertEquals("[地块名称:东港村一组地块, 地块名称:东港村二组地块]", texts(list, R.id.txtUserName, R.id.txtProjectName).toString());
        // Clicking the first row switches to DataInfo and reuses listResult for the attributes,
        // which texts then reads with the key and value ids.
        list.getAdapter().getView(0, null, list).performClick();

        assertEquals(MapPropertySearchView.ViewType.DataInfo, search.getCurType());
        assertEquals("属性列表", ((TextView) search.findViewById(R.id.txt_propertyTitile)).getText().toString());
        assertEquals("[地块编号DK3205060001, 地块名称东港村一组地块, 权属单位东港村村民委员会, 面积160000.0, 行政代码320506]",
                texts(results(search), R.id.txtProjectKey, R.id.txtProjectValue).toString());
        MapView map = main.getMap().getMap();
        // The whole 400 by 400 square from (68000, 57200) to (68400, 57600) must lie inside the
        // shown extent; its centre (68200, 57400) is tapped below.
        Envelope parcel = new Envelope(68000, 57200, 68400, 57600);
        Envelope shown = new Envelope();
        // getExtent gives a Polygon, so queryEnvelope copies its bounding box into shown before
        // the containment check.
        map.getExtent().queryEnvelope(shown);
        assertTrue(shown.contains(parcel));
        Point onScreen = map.toScreenPoint(new Point(68200, 57400));
        assertEquals(1, MapOprations.getGraphicLayer(map).getGraphicIDs((float) onScreen.getX(), (float) onScreen.getY(), 1).length);

        // Back steps one view at a time: from DataInfo to DataList, then from DataList to Search.
        search.findViewById(R.id.btn_back).performClick();
        assertEquals(MapPropertySearchView.ViewType.DataList, search.getCurType());
        search.findViewById(R.id.btn_back).performClick();
        assertEquals(MapPropertySearchView.ViewType.Search, search.getCurType());
    }

    @Test
    public void aResultWithoutItsTitleListsEmptyAndEachFeatureShowsOnlyItsOwnAttributes() {
        Map<String, Object> titleField = new HashMap<>();
        titleField.put("name", "DKMC");
        titleField.put("alias", "地块名称");
        // The title field map gives the name of the feature attribute to list and its alias; a row
        // reads alias, ':', then that attribute's value.
        MapPropertySearchResultView view = new MapPropertySearchResultView(application, titleField);
        HashMap<String, Object> parcel = new HashMap<>();
        parcel.put("DKBH", "DK3205060001");
        // A null DKMC must list as 地块名称: with nothing after it, rather than the text null or a
        // crash.
        parcel.put("DKMC", null);
        view.SetViewContent(Collections.singletonList(new Graphic(null, null, parcel)));
        ListView list = (ListView) view.findViewById(R.id.listResult);
        assertEquals("[地块名称:]", texts(list, R.id.txtUserName, R.id.txtProjectName).toString());

        WWCLReturnField id = new WWCLReturnField();
        id.setName("DKBH");
        id.setAlias("地块编号");
        view.SetViewContent(parcel, Collections.singletonList(id));
        // SetViewContent is called again after DKBH changes, and the list must then hold only the
        // new value, one row, so each call replaces the rows rather than appending.
        parcel.put("DKBH", "DK3205060002");
        view.SetViewContent(parcel, Collections.singletonList(id));
        assertEquals("[地块编号DK3205060002]", texts(list, R.id.txtProjectKey, R.id.txtProjectValue).toString());
    }

    @Test
    public void whereClauseJoinsEveryFieldWithTheSelectedValueAndQuotesTheText() {
        downloadServerConfiguration();
        MapPropertySearchView search = openSearch(loginToMain("inspector", "123456"));
        ((EditTextLayerQuery) rows(search).getChildAt(1)).setInputText("委员会");
        SelectTextLayerQuery district = (SelectTextLayerQuery) rows(search).getChildAt(2);
        assertEquals("行政区", district.getTitleText());
        ((Spinner) district.findViewById(R.id.spinnerValue)).setSelection(2); // 相城区, value 320507
        search.findViewById(R.id.btnSearch).performClick();
        waitUntil(() -> search.getCurType() == MapPropertySearchView.ViewType.DataList);
        // With row 1 holding 委员会 and the district set, a single parcel remains, so both conditions
        // hold together in the query.
        assertEquals("[地块名称:金山社区地块]", texts(results(search), R.id.txtUserName, R.id.txtProjectName).toString());

        // a quote stays inside its literal: nothing matches, which leaves the list and says nothing
        ((EditTextLayerQuery) rows(search).getChildAt(0)).setInputText("金山'");
        // The previous search's dialog is kept so the new one can be told apart; waiting on an
        // old, already closed dialog would pass at once.
        Dialog previous = ShadowDialog.getLatestDialog();
        search.findViewById(R.id.btnSearch).performClick();
        Dialog searching = ShadowDialog.getLatestDialog();
        assertNotSame(previous, searching); // this search ran
        waitUntil(() -> !searching.isShowing());
        assertFalse(ShadowToast.showedToast("没有结果返回"));
        assertEquals(1, results(search).getCount());
    }

    @Test
    public void eachLayerHasItsOwnFieldsTitlesAndDetailsAndTheViewsSwitchBack() {
        downloadServerConfiguration();
        MainActivity main = loginToMain("inspector", "123456");
        MapPropertySearchView search = openSearch(main);
        // Layer names are compared as strings, and the loop selects 项目红线, which replaces the query
        // rows with that layer's fields.
        Spinner layers = (Spinner) search.findViewById(R.id.spn_prop_layers);
        for (int i = 0; i < layers.getCount(); i++) {
            if ("项目红线".equals(layers.getItemAtPosition(i))) layers.setSelection(i);
        }
        // Waiting for exactly two rows tells the new layer's form from the parcel layer's, which
        // has at least three rows and would already pass a count above zero.
        waitUntil(() -> rows(search).getChildCount() == 2);
        assertEquals("建设单位", ((EditTextLayerQuery) rows(search).getChildAt(1)).getTitleText());
        ((EditTextLayerQuery) rows(search).getChildAt(1)).setInputText("苏州");
        search.findViewById(R.id.btnSearch).performClick();
        waitUntil(() -> search.getCurType() == MapPropertySearchView.ViewType.DataList);
        ListView list = results(search);
        assertEquals("[项目名称:东港村安置房项目, 项目名称:太湖路道路改造工程, 项目名称:西塘物流园项目]",
                texts(list, R.id.txtUserName, R.id.txtProjectName).toString());

        list.getAdapter().getView(2, null, list).performClick();
        assertEquals("[项目编号XM2024004, 项目名称西塘物流园项目, 建设单位苏州西塘物流有限公司, 面积160000.0]",
                texts(results(search), R.id.txtProjectKey, R.id.txtProjectValue).toString());
        search.findViewById(R.id.btn_back).performClick();
        // Back from the details restores the title 查询结果 and all three rows, so the list survives
        // while one feature is shown.
        assertEquals("查询结果", ((TextView) search.findViewById(R.id.txt_propertyTitile)).getText().toString());
        assertEquals(3, results(search).getCount());

        // the menu entry, while results show, brings the search form back in the same popup
        PopupWindow popup = CoverView.pwin;
        // The same view and the same PopupWindow come back, so the menu entry reuses the open
        // popup and resets it to Search instead of building another.
        assertSame(search, openSearch(main));
        assertSame(popup, CoverView.pwin);
        assertEquals(MapPropertySearchView.ViewType.Search, search.getCurType());
        assertEquals(View.GONE, search.findViewById(R.id.lineLayout_root).getVisibility());

        search.findViewById(R.id.btn_closeWindow).performClick();
        // Closing dismisses the popup; opening it again through the menu must show it once more.
        assertFalse(popup.isShowing());
        openSearch(main);
        assertTrue(CoverView.pwin.isShowing());
    }
}
