/*
 * Stores and reads law and notice records in a local SQLite database opened through DBHelper,
 * using the tables tb_laws and tb_notices, which are handled with the same column layout. Each
 * public method opens its own database through getDB, runs one insert, update or query, and closes
 * the database before returning, so no connection is kept between calls. Inserts and updates run
 * inside a transaction and report success as a boolean, logging exceptions instead of rethrowing
 * them. Query rows become objects by reading columns by position, and timestamps move between Date
 * and the text form "yyyy-MM-dd HH:mm:ss" through the two private helpers.
 */
package com.lorrilia.gispolling.logic;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrilia.gispolling.core.Law;
import com.lorrilia.gispolling.core.Notice;
import com.lorrilia.gispolling.util.DBHelper;
import com.lorrilia.gispolling.util.ProjectConst;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LawNoticesStorage {
    protected static final Logger log = LoggerFactory.getLogger(LawNoticesStorage.class);
    private Activity activity;
    private DBHelper dbHelper;

    public LawNoticesStorage(Activity act) {
        activity = act;
        dbHelper = new DBHelper();
    }

    /**
     * Returns null when DBHelper throws while opening; the exception message is logged and not
     * rethrown.
     */
    public SQLiteDatabase getDB() {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getDb(activity);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return db;
    }

    public boolean insertLaw(Law law) {
        if (law == null) {
            throw new NullPointerException();
        }

        boolean result = false;
        SQLiteDatabase db = getDB();
        // The transaction is marked successful before the insert result is checked, and the
        // finally block ends the transaction and closes the database on every path, including the
        // early return.
        db.beginTransaction();
        try {
            long ret = db.insert("tb_laws", null, parseContentValue(law));
            db.setTransactionSuccessful();
            if (ret == ProjectConst.DB_INSERT_FAILURE)
                return result;
            result = true;
        } catch (Exception e) {
            log.error(e.getMessage());
        } finally {
            db.endTransaction();
            db.close();
        }
        return result;
    }

    /**
     * A null law fails inside the try when parseContentValue reads it, so it is logged and false
     * is returned. Success means exactly one row matched the _id; zero matching rows give false.
     * createtime is rewritten with the current time on every update.
     */
    public boolean updateLaws(Law law) {
        SQLiteDatabase db = getDB();
        db.beginTransaction();
        int rows = 0;
        try {
            ContentValues cv = parseContentValue(law);
            String[] args = new String[]{String.valueOf(law.getId())};
            rows = db.update("tb_laws", cv, "_id = ?", args);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            log.error(e.getMessage());
        } finally {
            db.endTransaction();
            db.close();
        }
        return rows == 1;
    }

    /**
     * With a null law every row is returned; otherwise only rows whose title and content both
     * equal the law's. Results are sorted ascending by read. The unfiltered query always runs
     * first, and its cursor is closed before the filtered one replaces it.
     */
    public List<Law> findLaws(Law law) {
        SQLiteDatabase db = getDB();
        String sql = "select * from tb_laws order by read ";
        Cursor cursor = db.rawQuery(sql, null);
        if (law != null) {
            sql = "select * from tb_laws where title= ? and content= ? order by read ";
            cursor.close();
            cursor = db.rawQuery(sql,
                    new String[]{law.getTitle(),law.getContent()});
        }

        List<Law> laws = new ArrayList<Law>();
        while (cursor.moveToNext()) {
            Law templaw = new Law();
            // Columns are read by index, so this relies on select * returning _id, title, content,
            // read and createtime in that order; index 4 must hold the text timestamp.
            templaw.setId(cursor.getInt(0));
            templaw.setTitle(cursor.getString(1));
            templaw.setContent(cursor.getString(2));
            templaw.setRead(cursor.getInt(3));
            templaw.setCreateTime(StringToDate(cursor.getString(4)));
            laws.add(templaw);
        }
        cursor.close();
        db.close();

        return laws;
    }

    /**
     * Same contract as insertLaw against tb_notices: a null notice throws at once, and a failed
     * insert or a caught exception yields false.
     */
    public boolean insertNotice(Notice notice) {
        if (notice == null) {
            throw new NullPointerException();
        }

        boolean result = false;
        SQLiteDatabase db = getDB();
        db.beginTransaction();
        try {
            long ret = db.insert("tb_notices", null, parseContentValue(notice));
            db.setTransactionSuccessful();
            if (ret == ProjectConst.DB_INSERT_FAILURE)
                return result;
            result = true;
        } catch (Exception e) {
            log.error(e.getMessage());
        } finally {
            db.endTransaction();
            db.close();
        }
        return result;
    }

    /**
     * Same behaviour as updateLaws for tb_notices, including the exactly-one-row rule.
     */
    public boolean updateNotice(Notice notice) {
        SQLiteDatabase db = getDB();
        db.beginTransaction();
        int rows = 0;
        try {
            ContentValues cv = parseContentValue(notice);
            String[] args = new String[]{String.valueOf(notice.getId())};
            rows = db.update("tb_notices", cv, "_id = ?", args);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            log.error(e.getMessage());
        } finally {
            db.endTransaction();
            db.close();
        }
        return rows == 1;
    }

    /**
     * Same filtering, ordering and positional column reads as findLaws, applied to tb_notices.
     */
    public List<Notice> findNotices(Notice notice) {
        SQLiteDatabase db = getDB();
        String sql = "select * from tb_notices order by read ";
        Cursor cursor = db.rawQuery(sql,null);
        if (notice != null) {
            sql = "select * from tb_notices where title= ? and content= ? order by read ";
            cursor.close();
            cursor = db.rawQuery(sql,new String[]{notice.getTitle(),notice.getContent()});
        }

        List<Notice> notices = new ArrayList<Notice>();
        while (cursor.moveToNext()) {
            Notice tempnotice = new Notice();
            tempnotice.setId(cursor.getInt(0));
            tempnotice.setTitle(cursor.getString(1));
            tempnotice.setContent(cursor.getString(2));
            tempnotice.setRead(cursor.getInt(3));
            tempnotice.setCreateTime(StringToDate(cursor.getString(4)));
            notices.add(tempnotice);
        }
        cursor.close();
        db.close();

        return notices;
    }

    /**
     * createtime always gets the current time rather than any value from the notice, so both
     * insert and update overwrite it.
     */
    private ContentValues parseContentValue(Notice notice) {
        ContentValues cv = new ContentValues();
        cv.put("title", notice.getTitle());
        cv.put("content", notice.getContent());
        cv.put("read", notice.getRead());
        cv.put("createtime", DateToString(new Date(System.currentTimeMillis())));
        return cv;
    }

    private ContentValues parseContentValue(Law law) {
        ContentValues cv = new ContentValues();
        cv.put("title", law.getTitle());
        cv.put("content", law.getContent());
        cv.put("read", law.getRead());
        cv.put("createtime", DateToString(new Date(System.currentTimeMillis())));
        return cv;
    }

    /**
     * On a ParseException the stack trace is printed and the Date created beforehand, holding the
     * current time, is returned, so a malformed stored value reads as the moment it was loaded.
     */
    private Date StringToDate(String dateStr){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        try {
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Uses the same 24-hour pattern as StringToDate, so a 3 pm value is written with hour 15 and
     * parses back unchanged to the second; milliseconds are dropped.
     */
    private String DateToString(Date date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }
}
