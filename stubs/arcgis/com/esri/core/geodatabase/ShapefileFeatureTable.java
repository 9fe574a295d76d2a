// Stand-in for com.esri.core.geodatabase.ShapefileFeatureTable of the ArcGIS Runtime for Android (own code, members
// the app calls).
package com.esri.core.geodatabase;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorImportFromESRIShape;
import com.esri.core.geometry.OperatorIntersects;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Graphic;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.WhereClause;
import com.esri.core.tasks.query.QueryParameters;
import com.linuxense.javadbf.DBFReader;

/**
 * A shapefile read from its .shp (geometry records) and .dbf (attributes, the charset its header names) files.
 * A shapefile has no display field: its results name "".
 */
public class ShapefileFeatureTable extends FeatureTable {

	private final File shp;
	private final File dbf;

	public ShapefileFeatureTable(String path) throws FileNotFoundException {
		shp = new File(path);
		dbf = new File(path.substring(0, path.length() - 4) + ".dbf");
		if (!shp.isFile() || !dbf.isFile())
			throw new FileNotFoundException(path);
	}

	/**
	 * This query runs on the calling thread and calls back before it returns, while the ArcGIS
	 * Runtime's queryFeatures works in the background and returns a Future.
	 */
	public void queryFeatures(QueryParameters parameters, CallbackListener<FeatureResult> callback) {
		List<Graphic> found = new ArrayList<Graphic>();
		try (InputStream shpIn = new FileInputStream(shp); InputStream dbfIn = new FileInputStream(dbf)) {
			DataInputStream records = new DataInputStream(shpIn);
			records.skipBytes(100);
			DBFReader attributesIn = new DBFReader(dbfIn);
			for (int r = 0; r < attributesIn.getRecordCount(); r++) {
				records.readInt();
				byte[] content = new byte[records.readInt() * 2];
				records.readFully(content);
				Geometry geometry = OperatorImportFromESRIShape.local().execute(0, Geometry.Type.Unknown,
						ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN));
				Object[] values = attributesIn.nextRecord();
				LinkedHashMap<String, Object> attributes = new LinkedHashMap<String, Object>();
				for (int i = 0; i < values.length; i++) {
					Object v = values[i];
					if (v instanceof BigDecimal)
						v = attributesIn.getField(i).getDecimalCount() == 0 ? (Object) ((BigDecimal) v).intValue()
								: ((BigDecimal) v).doubleValue();
					attributes.put(attributesIn.getField(i).getName(), v);
				}
				Geometry filter = parameters.getGeometry();
				// A match keeps every attribute of the record and the geometry as stored, while
				// the ArcGIS Runtime returns only the requested out fields and projects geometry
				// to the requested out spatial reference.
				if ((filter == null || OperatorIntersects.local().execute(geometry, filter, null, null))
						&& WhereClause.matches(parameters.getWhere(), attributes))
					found.add(new Graphic(parameters.isReturnGeometry() ? geometry : null, null, attributes));
			}
		} catch (Throwable e) {
			callback.onError(e);
			return;
		}
		callback.onCallback(new FeatureResult("", found));
	}
}
