// Stand-in for GeometryEngine.project of the ArcGIS Runtime for Android, which the served esri-geometry-api lacks
// (own code; the projection maths is proj4j's).
package com.esri.core.projection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

/**
 * Projects a point between two spatial references, each a wkid (an EPSG code, e.g. 4326 for WGS84 lon/lat; also as
 * text) or the WKT of a Gauss-Kruger (transverse Mercator) projection such as the app's configured projection.
 */
public final class ProjectionEngine {

	private static final CRSFactory CRS_FACTORY = new CRSFactory();

	private ProjectionEngine() {
	}

	/** The app projects points only; another geometry throws ClassCastException. */
	public static Geometry project(Geometry geometry, SpatialReference from, SpatialReference to) {
		Point p = (Point) geometry;
		ProjCoordinate r = new CoordinateTransformFactory().createTransform(crs(from), crs(to))
				.transform(new ProjCoordinate(p.getX(), p.getY()), new ProjCoordinate());
		return new Point(r.x, r.y);
	}

	/**
	 * Only EPSG codes and transverse Mercator WKT are read here; any other WKT throws
	 * IllegalArgumentException, whereas the Runtime's GeometryEngine.project handles the other
	 * projections it supports.
	 */
	private static CoordinateReferenceSystem crs(SpatialReference sr) {
		if (sr.getID() > 0)
			return CRS_FACTORY.createFromName("EPSG:" + sr.getID());
		String wkt = sr.getText().trim();
		if (wkt.matches("[0-9]+"))
			return CRS_FACTORY.createFromName("EPSG:" + wkt);
		if (!wkt.contains("Gauss_Kruger") && !wkt.contains("Transverse_Mercator"))
			throw new IllegalArgumentException("not a Gauss-Kruger projection: " + wkt);
		// SPHEROID[name,a,1/f]; written out as a and b, as proj4j mistakes +rf
		Matcher m = Pattern.compile("SPHEROID\\[[^,]*,\\s*([-+0-9.eE]+)\\s*,\\s*([-+0-9.eE]+)").matcher(wkt);
		if (!m.find())
			throw new IllegalArgumentException("no spheroid: " + wkt);
		double a = Double.parseDouble(m.group(1));
		double rf = Double.parseDouble(m.group(2));
		return CRS_FACTORY.createFromParameters(null, "+proj=tmerc +lat_0=" + param(wkt, "Latitude_Of_Origin")
				+ " +lon_0=" + param(wkt, "Central_Meridian") + " +k=" + param(wkt, "Scale_Factor")
				+ " +x_0=" + param(wkt, "False_Easting") + " +y_0=" + param(wkt, "False_Northing")
				+ " +a=" + a + " +b=" + (rf == 0 ? a : a * (1 - 1 / rf)) + " +units=m +no_defs");
	}

	/** The value of PARAMETER["name",value] (whatever stands between the name and the comma is skipped). */
	private static String param(String wkt, String name) {
		Matcher m = Pattern.compile(name + "[^,]*,\\s*([-+0-9.eE]+)", Pattern.CASE_INSENSITIVE).matcher(wkt);
		if (!m.find())
			throw new IllegalArgumentException("no " + name + ": " + wkt);
		return m.group(1);
	}
}
