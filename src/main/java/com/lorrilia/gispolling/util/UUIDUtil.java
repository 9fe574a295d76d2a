/*
 * Generates random UUID strings and selects spinner rows by matching a stored value. Each selector
 * scans the adapter from the first row, selects the first match with animation, and stops. When
 * nothing matches, the current selection is left as it is. The map-based selectors all share
 * selectMapByKey and differ only in the key they compare.
 */
package com.lorrilia.gispolling.util;

import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.Map;
import java.util.UUID;

/**
 * UUID and spinner selection helpers. (Selecting an ArrayAdapter item by its text is
 * PollingPointActivity.setSpinnerItemSelectedByValue.)
 */
public class UUIDUtil {

    public static String NextUUID() {
        // A random (version 4) UUID in the standard 36-character hyphenated form.
        return UUID.randomUUID().toString();
    }

    /**
     * Selects the SpninerCellItem whose id equals String.valueOf(value); no match keeps the
     * selection.
     */
    public static void setSpinnerCellItemSelectedById(Spinner spinner, Object value) {
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every item must be a SpninerCellItem or the cast throws ClassCastException.
            // Comparing against String.valueOf(value) lets a number match, e.g. 5 matches id "5",
            // while null matches only an id of "null".
            if (((SpninerCellItem) adapter.getItem(i)).GetID().equals(String.valueOf(value))) {
                // The second argument true asks the spinner to animate to the new position.
                spinner.setSelection(i, true);
                break;
            }
        }
    }

    /**
     * The adapter holds inspect-type maps; selects the one whose "type" equals value.
     */
    public static void setInspectTypeSpinnerItemSelectedByValue(Spinner spinner, String value) {
        selectMapByKey(spinner, "type", value);
    }

    /**
     * The adapter holds unit maps {code, department, name, pCode}; selects by "code".
     */
    public static void setUnitSpinnerItemSelectedByValue(Spinner spinner, String value) {
        selectMapByKey(spinner, "code", value);
    }

    /**
     * The adapter holds area maps {code, department, name, pCode}; selects by "code".
     */
    public static void setAreaSpinnerItemSelectedByValue(Spinner spinner, String value) {
        selectMapByKey(spinner, "code", value);
    }

    /**
     * Every adapter item must be a Map, or the cast throws ClassCastException.
     */
    private static void selectMapByKey(Spinner spinner, String key, String value) {
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf turns a missing key into "null", so such a row matches only when
            // value is "null"; a null value never matches, because equals(null) is false.
            if (String.valueOf(((Map) adapter.getItem(i)).get(key)).equals(value)) {
                spinner.setSelection(i, true);
                break;
            }
        }
    }
}
