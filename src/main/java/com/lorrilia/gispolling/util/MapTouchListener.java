package com.lorrilia.gispolling.util;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.Toast;

import com.lorrilia.gispolling.MainActivity;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapOnTouchListener;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Line;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;

import java.util.ArrayList;

/***************************************************************************
 * Class to handle the MapOnTouch listeners for the add points, add lines, and
 * add polygons functions.
 ***************************************************************************/
public class MapTouchListener extends MapOnTouchListener {
	private MainActivity mainActivity = null;

	private Geometry.Type geoType = null;
	private Point ptStart = null;
	private Point ptPrevious = null;
	private ArrayList<Point> points = null;
	private Polygon tempPolygon = null;
	private GraphicsLayer drawLayer = null;

	/**
	 * context must be the MainActivity, because taps and getMap() use mainActivity and drawLayer
	 * directly. Drawing goes to the map layer with ID 11.
	 */
	public MapTouchListener(Context context, MapView view) {
		super(context, view);
		if (context instanceof MainActivity) {
			mainActivity = (MainActivity) context;
			drawLayer = (GraphicsLayer) getMap().getLayerByID(11);
		}
		points = new ArrayList<Point>();
	}

	/*****************************************************************
	 * Sets the type of geometry to draw.
	 */
	public void setType(String geometryType) {
		// An unrecognized name leaves the type unchanged; a null name throws.
		if (geometryType.equalsIgnoreCase("Point")) {
			geoType = Geometry.Type.Point;
		} else if (geometryType.equalsIgnoreCase("Polyline")) {
			geoType = Geometry.Type.Polyline;
		} else if (geometryType.equalsIgnoreCase("Polygon")) {
			geoType = Geometry.Type.Polygon;
		}
	}

	/*****************************************************************
	 * Gets the type of geometry to draw.
	 */
	public Geometry.Type getType() {
		return geoType;
	}

	/*****************************************************************
	 * A single tap was detected on the map. Now do the drawing
	 */
	@Override
	public boolean onSingleTap(MotionEvent point) {

		// Converts screen pixels to map coordinates.
		Point ptCurrent = getMap().toMapPoint(
				new Point(point.getX(), point.getY()));

		// ptStart is null only before the first tap of a drawing, so this clears the previous
		// result.
		if (ptStart == null) {
			// new drawing is starting.
			// Remove any old graphics
			drawLayer.removeAll();
		}

		// Point mode keeps only the latest marker and never fills points, so a later double tap
		// has no vertices to rebuild.
		if (geoType == Geometry.Type.Point) {
			// If geometry type is point, then just draw it.
			drawLayer.removeAll();
			ptStart = ptCurrent;

			Graphic graphic = new Graphic(ptStart, mainActivity.markerSymbol);
			drawLayer.addGraphic(graphic);
		} else {
			// Geometry type is a polygon or polyline (so draw both)
			points.add(ptCurrent);

			if (ptStart == null) {
				// First point, so just draw it
				ptStart = ptCurrent;
				Graphic graphic = new Graphic(ptStart, mainActivity.markerSymbol);
				drawLayer.addGraphic(graphic);
			} else {
				// Not the starting point, so draw and calc the new segment
				Graphic graphic = new Graphic(ptCurrent, mainActivity.markerSymbol);
				drawLayer.addGraphic(graphic);

				// The segment runs from the last vertex to this one.
				Line line = new Line();
				line.setStart(ptPrevious);
				line.setEnd(ptCurrent);

				// Draws only this segment. The toast shows this segment's rounded length, not the
				// running total, in map units labelled as meters.
				if (geoType == Geometry.Type.Polyline) {
					// Add the new segment to a polyline and draw it
					Polyline polyline = new Polyline();
					polyline.addSegment(line, true);

					Graphic g = new Graphic(polyline, mainActivity.lineSymbol);
					drawLayer.addGraphic(g);

					// Calculate the length and display a Toast
					String length = Double.toString(Math.round(line
							.calculateLength2D()))
							+ " 米";
					Toast.makeText(getMap().getContext(), length,
							Toast.LENGTH_SHORT).show();
				} else {
					// Add the new segment on to the current polygon
					if (tempPolygon == null) {
						tempPolygon = new Polygon();
					}
					tempPolygon.addSegment(line, false);
					drawLayer.removeAll();

					Graphic g = new Graphic(tempPolygon, mainActivity.fillSymbol);
					drawLayer.addGraphic(g);

					// Calculate the area and display a Toast
					String sArea = getAreaString(tempPolygon.calculateArea2D());
					Toast.makeText(getMap().getContext(), sArea,
							Toast.LENGTH_SHORT).show();
				}
			}
			// Keep track of the last point drawn
			ptPrevious = ptCurrent;
		}
		// Return true to tell ArcGIS that we took care of the event
		return true;
	}

	/*****************************************************************
	 * A double tap event was detected on the map. Assume it means the user wants
	 * to finish drawing.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent point) {
		drawLayer.removeAll();

		// The final shape follows mainActivity.measurType, not geoType.
		if (mainActivity.measurType == MainActivity.MeasureType.MeasureLength) {
			// Draw the final polyline
			Polyline polyline = new Polyline();
			// Rebuilt from all recorded vertices. Fewer than two gives an empty geometry and a
			// zero result.
			for (int i = 1; i < points.size(); i++) {
				Point startPoint = points.get(i - 1);
				Point endPoint = points.get(i);

				Line line = new Line();
				line.setStart(startPoint);
				line.setEnd(endPoint);

				polyline.addSegment(line, false);
			}

			// Draw the line and calulate the length
			Graphic g = new Graphic(polyline, mainActivity.lineSymbol);
			drawLayer.addGraphic(g);
			String length = Double.toString(Math.round(polyline
					.calculateLength2D()))
					+ " 米";
			Toast.makeText(getMap().getContext(), length, Toast.LENGTH_SHORT)
					.show();
		} else {
			// Draw the final polygon
			Polygon polygon = new Polygon();
			for (int i = 1; i < points.size(); i++) {
				Point startPoint = points.get(i - 1);
				Point endPoint = points.get(i);

				Line line = new Line();
				line.setStart(startPoint);
				line.setEnd(endPoint);

				polygon.addSegment(line, false);
			}

			// Draw the polygon and calculate the area
			Graphic g = new Graphic(polygon, mainActivity.fillSymbol);
			drawLayer.addGraphic(g);

			String sArea = getAreaString(polygon.calculateArea2D());
			Toast.makeText(getMap().getContext(), sArea, Toast.LENGTH_SHORT)
					.show();
		}

		// Clear everything out and start fresh
		ptStart = null;
		ptPrevious = null;
		points.clear();
		tempPolygon = null;

		// Return false so that other handlers can also process this event
		return false;
	}

	/*****************************************************************
	 * Helper function to determine the area string.
	 */
	private String getAreaString(double dValue) {
		// Absolute value because ring orientation can make the area negative. For example,
		// 2,500,000 gives "2.5 平方公里" and 999,999 gives "999999.0 平方米".
		long area = Math.abs(Math.round(dValue));
		String sArea = null;

		if (area >= 1000000) {
			double dArea = area / 1E06;
			sArea = Double.toString(dArea) + " 平方公里";
		} else {
			sArea = Double.toString(area) + " 平方米";
		}

		return sArea;
	}

	/*****************************************************************
	 * Get the current map from the main activity.
	 */
	private MapView getMap() {
		// The map is taken from the activity on every call, not from the MapView passed to the
		// constructor.
		return mainActivity.getMap().getMap();
	}
}
