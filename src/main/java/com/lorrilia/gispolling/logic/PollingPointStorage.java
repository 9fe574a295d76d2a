/*
 * Stores two kinds of map points, polling points and plotted plan points, in the SQLite tables
 * tb_polling_point and tb_make_plan_point, and converts between table rows and point objects. Each
 * public operation gets a database from getDB, runs one insert, query, delete or update, and then
 * closes that database, so no connection is kept between calls. Writes run inside a transaction
 * and build their column values with parseContentValue, which stores the property and detail maps
 * as JSON text. Reads turn rows back into objects and parse those two columns back into maps. Most
 * failures are swallowed and show up only through the return value.
 */
package com.lorrilia.gispolling.logic;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.lorrilia.gispolling.core.MakePlanPoint;
import com.lorrilia.gispolling.core.PollingPoint;
import com.lorrilia.gispolling.util.DBHelper;
import com.lorrilia.gispolling.util.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class PollingPointStorage {
	private DBHelper dbHelper;
	private Activity activity;
	private final static String TAG = "PollingPointStorage";

	public PollingPointStorage(Activity act) {
		this.activity = act;
		this.dbHelper = new DBHelper();
	}

	/**
	 * Asks the helper for a database bound to the activity and returns null if that throws. Every
	 * caller closes the database it receives, so each operation calls this again.
	 */
	public SQLiteDatabase getDB() {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getDb(activity);
		} catch (Exception e) {
		}
		return db;
	}

	/** 插入巡检点位 */
	public boolean insertPollingPoint(PollingPoint po) {
		// A null point is rejected before any database work. Otherwise the result is true only
		// when insert returns a row id other than -1; an exception inside the try leaves it false.
		if (po == null)
			throw new NullPointerException();
		boolean result = false;
		SQLiteDatabase db = getDB();
		db.beginTransaction();
		try {
			long ret = db.insert("tb_polling_point", null,
					parseContentValue(po));
			db.setTransactionSuccessful();
			if (ret == -1) {
				result = false;
			} else {
				result = true;
			}
		} catch (Exception e) {
		} finally {
			db.endTransaction();
			db.close();
		}
		return result;
	}

	/** 插入标绘点位 */
	public long insertMakePlanPoint(MakePlanPoint mpp) {
		if (mpp == null)
			throw new NullPointerException();
		// Starting at -1 means an exception during insert returns the same value SQLite's insert
		// uses for failure. On success the new row id is returned.
		long ret = -1;
		SQLiteDatabase db = getDB();
		db.beginTransaction();
		try {
			ret = db.insert("tb_make_plan_point", null,
					parseContentValue(mpp));
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
			db.close();
		}
		return ret;
	}

	/**
	 * Reads columns by position, so it depends on the table's column order matching the setters:
	 * _id, poId, name, olId, point, pollingType, sketchs, properties, imageUrls, videoUrls,
	 * isChecked, detail, dataSource. It returns null when no row matches. A null id throws from
	 * toString.
	 */
	@SuppressWarnings("deprecation")
	public PollingPoint getPollingPoint(Integer id) {
		PollingPoint po = null;
		SQLiteDatabase db = getDB();
		String sql = "select * from tb_polling_point where _id= ?";
		Cursor cursor = db.rawQuery(sql, new String[] { id.toString() });
		while (cursor.moveToNext()) {
			po = new PollingPoint();
			po.setId(cursor.getInt(0));
			po.setPoId(cursor.getInt(1));
			po.setName(cursor.getString(2));
			po.setOlId(cursor.getString(3));
			po.setPoint(cursor.getString(4));
			po.setPollingType(cursor.getString(5));
			po.setSketchs(cursor.getString(6));
			// Properties are parsed with JSONHelper and detail with fastjson, the same libraries
			// used to write them. A parse failure is printed and leaves only that map unset; the
			// other columns still load.
			try {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> pro = (HashMap<String, Object>) JSONHelper
						.parseObject(cursor.getString(7), HashMap.class);
				po.setProperties(pro);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			po.setImageUrls(cursor.getString(8));
			po.setVideoUrls(cursor.getString(9));
			po.setIsChecked(cursor.getString(10));
			try {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> detail = JSON.parseObject(
						cursor.getString(11), HashMap.class);
				po.setDetail(detail);
			} catch (Exception e) {
				e.printStackTrace();
			}
			po.setDataSource(cursor.getInt(12));
		}
		cursor.close();
		db.close();
		return po;
	}

	/**
	 * Uses the same positional mapping as getPollingPoint but collects every row with the given
	 * poId. The list is created before the loop, so no match gives an empty list, not null.
	 */
	@SuppressWarnings("deprecation")
	public List<PollingPoint> findPollingPointsByPoId(Integer poId) {
		List<PollingPoint> points = null;
		SQLiteDatabase db = getDB();
		String sql = "select * from tb_polling_point where poId= ?";
		Cursor cursor = db.rawQuery(sql, new String[] { poId.toString() });
		points = new ArrayList<PollingPoint>();
		while (cursor.moveToNext()) {
			PollingPoint po = new PollingPoint();
			po.setId(cursor.getInt(0));
			po.setPoId(cursor.getInt(1));
			po.setName(cursor.getString(2));
			po.setOlId(cursor.getString(3));
			po.setPoint(cursor.getString(4));
			po.setPollingType(cursor.getString(5));
			po.setSketchs(cursor.getString(6));
			try {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> pro = (HashMap<String, Object>) JSONHelper
						.parseObject(cursor.getString(7), HashMap.class);
				po.setProperties(pro);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			po.setImageUrls(cursor.getString(8));
			po.setVideoUrls(cursor.getString(9));
			po.setIsChecked(cursor.getString(10));
			try {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> detail = JSON.parseObject(
						cursor.getString(11), HashMap.class);
				po.setDetail(detail);
			} catch (Exception e) {
				e.printStackTrace();
			}
			po.setDataSource(cursor.getInt(12));
			points.add(po);
		}
		cursor.close();
		db.close();
		return points;
	}

	/** 根据poId获取标绘点位 */
	@SuppressWarnings("deprecation")
	public List<MakePlanPoint> findMakePlanPointsByPoId(Integer id) {
		// Unlike the polling-point readers, this looks up columns by name, so it does not depend
		// on the column order of tb_make_plan_point.
		List<MakePlanPoint> makePlanPoints = null;
		SQLiteDatabase db = getDB();
		String sql = "select * from tb_make_plan_point where poId= ?";
		Cursor cursor = db.rawQuery(sql, new String[] { id.toString() });
		makePlanPoints = new ArrayList<MakePlanPoint>();
		while (cursor.moveToNext()) {
			MakePlanPoint mpp = new MakePlanPoint();
			mpp.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			mpp.setPoId(cursor.getInt(cursor.getColumnIndex("poId")));
			mpp.setName(cursor.getString(cursor.getColumnIndex("name")));
			mpp.setPoint(cursor.getString(cursor.getColumnIndex("point")));
			mpp.setSketchs(cursor.getString(cursor.getColumnIndex("sketchs")));
			try {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> pro = (HashMap<String, Object>) JSONHelper
						.parseObject(cursor.getString(cursor
								.getColumnIndex("properties")), HashMap.class);
				mpp.setProperties(pro);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mpp.setIsChecked(cursor.getString(cursor.getColumnIndex("isChecked")));
			try {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> detail = JSON.parseObject(
						cursor.getString(cursor.getColumnIndex("detail")), HashMap.class);
				mpp.setDetail(detail);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mpp.setDataSource(cursor.getInt(cursor.getColumnIndex("dataSource")));
			makePlanPoints.add(mpp);
		}
		cursor.close();
		db.close();
		return makePlanPoints;
	}

	/**
	 * Deletes by the point's _id and returns true only when exactly one row was removed. When the
	 * try throws, the finally block still ends the transaction and closes the database before
	 * false is returned. Because getId is called inside the try, a null point also yields false.
	 */
	public boolean deletePollingPoint(PollingPoint po) {
		boolean result = true;
		SQLiteDatabase db = getDB();
		db.beginTransaction();
		int rows;
		try {
			String[] args = new String[1];
			args[0] = String.valueOf(po.getId());
			rows = db.delete("tb_polling_point", "_id = ?", args);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
			db.close();
		}
		if (rows == 1) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Same flow as deletePollingPoint, applied to tb_make_plan_point.
	 */
	public boolean deleteMakePlanPoint(MakePlanPoint mppoint) {
		boolean result = true;
		SQLiteDatabase db = getDB();
		db.beginTransaction();
		int rows;
		try {
			String[] args = new String[1];
			args[0] = String.valueOf(mppoint.getId());
			rows = db.delete("tb_make_plan_point", "_id = ?", args);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
			db.close();
		}
		if (rows == 1) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Overwrites every column that parseContentValue fills on the row whose _id equals the point's
	 * id. rows stays 0 if anything in the try throws, so the result is true only for exactly one
	 * updated row. For example, an id with no stored row gives rows 0 and returns false.
	 */
	public boolean updatePollingPoint(PollingPoint po) {
		boolean result = true;
		SQLiteDatabase db = getDB();
		db.beginTransaction();
		int rows = 0;
		try {
			ContentValues cv = parseContentValue(po);
			String[] args = new String[1];
			args[0] = String.valueOf(po.getId());
			rows = db.update("tb_polling_point", cv, "_id = ?",
					args);
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
			db.close();
		}
		return rows == 1 ? result : false;
	}

	/**
	 * Same flow as updatePollingPoint. It writes only the smaller set of columns built for a plan
	 * point.
	 */
	public boolean updateMakePlanPoint(MakePlanPoint mppoint) {
		boolean result = true;
		SQLiteDatabase db = getDB();
		db.beginTransaction();
		int rows = 0;
		try {
			ContentValues cv = parseContentValue(mppoint);
			String[] args = new String[1];
			args[0] = String.valueOf(mppoint.getId());
			rows = db.update("tb_make_plan_point", cv, "_id = ?",
					args);
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
			db.close();
		}
		return rows == 1 ? result : false;
	}

	/**
	 * No _id value is put, so an insert lets SQLite assign it and an update never changes it. If a
	 * getter or serializer throws, the exception is swallowed and the values put so far are
	 * returned. Any later columns are then simply left out of the insert or update.
	 */
	public static ContentValues parseContentValue(PollingPoint pollingPoint) {
		ContentValues cv = new ContentValues();
		try {
			cv.put("poId", pollingPoint.getPoId());
			cv.put("olId", pollingPoint.getOlId());
			cv.put("name", pollingPoint.getName());
			cv.put("point", pollingPoint.getPoint());
			cv.put("pollingtype", pollingPoint.getPollingType());
			cv.put("sketchs", pollingPoint.getSketchs());
			cv.put("properties", JSONHelper.toJSON(pollingPoint.getProperties()));
			cv.put("imageUrls", pollingPoint.getImageUrls());
			cv.put("videoUrls", pollingPoint.getVideoUrls());
			cv.put("isChecked", pollingPoint.getIsChecked());
			cv.put("detail", JSON.toJSONString(pollingPoint.getDetail()));
			cv.put("dataSource", pollingPoint.getDataSource());
		} catch (Exception e) {
		}
		return cv;
	}

	/**
	 * Sets no olId, pollingtype, imageUrls or videoUrls keys, so a plan point never writes those
	 * columns. The JSON serializers match the ones findMakePlanPointsByPoId uses to read the maps
	 * back.
	 */
	public static ContentValues parseContentValue(MakePlanPoint makePlanPoint) {
		ContentValues cv = new ContentValues();
		try {
			cv.put("poId", makePlanPoint.getPoId());
			cv.put("name", makePlanPoint.getName());
			cv.put("point", makePlanPoint.getPoint());
			cv.put("sketchs", makePlanPoint.getSketchs());
			cv.put("properties", JSONHelper.toJSON(makePlanPoint.getProperties()));
			cv.put("isChecked", makePlanPoint.getIsChecked());
			cv.put("detail", JSON.toJSONString(makePlanPoint.getDetail()));
			cv.put("dataSource", makePlanPoint.getDataSource());
		} catch (Exception e) {
		}
		return cv;
	}
}
