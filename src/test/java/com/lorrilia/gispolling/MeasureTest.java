/*
 * Drives the measure tool on the main screen with synthetic map taps and reads its results from
 * the popup windows it adds. tap sends a down and an up at one point, then advances the main
 * looper so the map takes it as a single confirmed tap. measureButton finds the button by its text
 * among main.layout's children. shown searches every window the shadow window manager holds,
 * because the results sit in popups rather than in the activity's own view tree. Expected values
 * come from the map's own screen-to-map conversion, or from an extent set to one map unit per
 * pixel.
 */
package com.lorrilia.gispolling;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J9: the 测量 button, map taps adding vertices, length and area with their units, closing. */
public class MeasureTest extends AppTestBase {

    /** A tap on the map, as the touch screen gives it (the tap is confirmed once no second one follows). */
    static void tap(View map, float x, float y) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // 400 ms is longer than the double-tap timeout, so the tap is delivered as confirmed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static Button measureButton(MainActivity main) {
        for (int i = 0; i < main.layout.getChildCount(); i++) {
            View v = main.layout.getChildAt(i);
            if (v instanceof Button && "测量".contentEquals(((Button) v).getText())) {
                return (Button) v;
            }
        }
        throw new AssertionError("no 测量 button");
    }

    /** A view in one of the windows shown now (the measure popups), or null. */
    private static <T extends View> T shown(MainActivity main, int id) {
        // Returns the view from the first window that contains the id; this is null once the
        // popups are closed.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews()) {
            T v = root.findViewById(id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) shown(main, id)).getText().toString();
    }

    @Test
    public void theMeasureButtonMeasuresALengthFromMapTapsAndASecondPressCloses() {
        MainActivity main = loginToMain("inspector", "123456");
        GisMapView map = main.getMap();
        int layers = map.getLayers().length;
        measureButton(main).performClick();
        shown(main, R.id.radioLength).performClick();
        tap(map, 100, 100);
        tap(map, 130, 140);
        // The expected length is the straight distance between the two taps in map units,
        // formatted with two decimals as the display shows it.
        Point a = map.toMapPoint(100, 100);
        Point b = map.toMapPoint(130, 140);
        assertEquals(String.format("%.2f", Math.hypot(b.getX() - a.getX(), b.getY() - a.getY())),
                text(main, R.id.textViewMeasureValue));
        assertEquals("米", text(main, R.id.textViewMeasureUnit));
        // Measuring adds one layer to the map, and closing the tool removes it again.
        assertEquals(layers + 1, map.getLayers().length);

        measureButton(main).performClick();
        assertNull(shown(main, R.id.textViewMeasureValue));
        assertEquals(layers, map.getLayers().length);
    }

    @Test
    public void switchingToAreaStartsANewShapeMeasuredInSquareMetresMuAndHectares() {
        MainActivity main = loginToMain("inspector", "123456");
        GisMapView map = main.getMap();
        // one map unit (metre) a pixel
        map.setExtent(new Envelope(0, 0, map.getWidth(), map.getHeight()));
        measureButton(main).performClick();
        shown(main, R.id.radioLength).performClick();
        tap(map, 200, 200);
        // Switching to area drops the earlier length tap at 200,200, so only the three taps that
        // follow form the shape.
        shown(main, R.id.radioArea).performClick();
        tap(map, 20, 20);
        tap(map, 60, 20);
        tap(map, 60, 120);
        // The taps form a right triangle with legs 40 and 100, so 40 × 100 / 2 = 2000 square
        // metres, which is 2000 / 666.67 = 3.00 mu and 2000 / 10000 = 0.20 hectares.
        assertEquals("测量面积为2000.00平方米,3.00亩,0.20公顷", text(main, R.id.textViewMeasureUnit));
    }
}
