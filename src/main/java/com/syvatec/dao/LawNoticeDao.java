/*
 * Reads and writes law and notice rows through ActiveAndroid, with every method static and no
 * shared state. The two bulk inserts wrap their loop in one transaction and skip any item whose
 * title already has a row, returning how many items were newly saved. The update methods only save
 * objects that already carry a row id. The finders return every row, sorted by the read column.
 */
package com.syvatec.dao;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import java.util.List;

import org.dalnono.leas.entity.Law;
import org.dalnono.leas.entity.Notice;

public class LawNoticeDao {
    public static final String TAG = "LawNoticeDao";

    /**
     * Each law is checked against the stored titles before it is saved. Earlier saves in this
     * transaction are visible to that check, so a title repeated within laws is stored once. An
     * exception is logged, and because the success mark is never set, the transaction's saves roll
     * back.
     */
    public static long insertLaw(List<Law> laws) {
        long count = 0;
        ActiveAndroid.beginTransaction();
        try {
            for (Law law : laws) {
                List<Law> dbLaws = new Select().from(Law.class).where("title = ?", law.getmTitle()).execute();
                if (dbLaws != null && dbLaws.size() > 0) continue;
                law.save();
                count++;
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "method -- insertLaw||ex:" + ex.toString());
        } finally {
            ActiveAndroid.endTransaction();
        }
        return count;
    }

    public static Law getLaw(long id) {
        return new Select()
                .from(Law.class)
                .where(" id = ?", id)
                .executeSingle();
    }

    public static Notice getNotice(long id) {
        return new Select()
                .from(Notice.class)
                .where(" id  = ?", id)
                .executeSingle();
    }

    /**
     * A law without an id is not saved and gives false; a save exception is logged and also gives
     * false.
     */
    public static boolean updateLaw(Law law) {
        boolean suc = false;
        try {
            if (law.getId() != null) {
                law.save();
                suc = true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "method -- updateLaw||ex:" + ex.toString());
        }
        return suc;
    }

    public static List<Law> findLaws() {
        return new Select().from(Law.class)
                .orderBy("read")
                .execute();
    }

    /**
     * Uses the same title check and single transaction as insertLaw, applied to notices.
     */
    public static long insertNotices(List<Notice> notices) {
        long count = 0;
        ActiveAndroid.beginTransaction();
        try {
            for (Notice notice : notices) {
                List<Notice> dbNotices = new Select()
                        .from(Notice.class)
                        .where("title  = ?", notice.getmTitle())
                        .execute();
                if (dbNotices != null && dbNotices.size() > 0) continue;
                notice.save();
                count++;
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "method -- insertNotices||ex:" + ex.toString());
        } finally {
            ActiveAndroid.endTransaction();
        }
        return count;
    }

    /**
     * Unlike updateLaw, a failed save here is dropped without logging and only shows as false.
     */
    public static boolean updateNotice(Notice notice) {
        boolean suc = false;
        try {
            if (notice.getId() != null) {
                notice.save();
                suc = true;
            }
        } catch (Exception ignored) {

        }
        return suc;
    }

    public static List<Notice> findNotices() {
        return new Select().from(Notice.class)
                .orderBy("read ASC")
                .execute();
    }
}
