/*
 * Handles login passport records and the local database lifecycle. Passport reads and writes go
 * straight to static PassportDao methods. getDB and initDatabase go through DBHelper, and
 * deleteDatabase removes the database file named by ProjectConst.DB_NAME through the Activity.
 */
package com.lorrilia.gispolling.logic;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import com.lorrilia.gispolling.util.DBHelper;
import com.lorrilia.gispolling.util.ProjectConst;
import com.syvatec.dao.PassportDao;

import org.dalnono.leas.entity.Passport;

public class SystemStorage {
    private final String LOG = "SystemStorage";
    private DBHelper dbHelper;
    private Activity activity;

    public SystemStorage(Activity act) {
        this.activity = act;
        dbHelper = new DBHelper();
    }

    /**
     * Returns null when DBHelper.getDb throws.
     */
    public SQLiteDatabase getDB() {
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getDb(activity);

        } catch (Exception e) {
        }

        return database;
    }

    public boolean savePassport(Passport passport) {
        return PassportDao.updatePassport(passport);
    }

    public boolean insertPassport(Passport passport) {
        return PassportDao.insertPassport(passport);
    }

    public Passport loadLastOne() {
        return PassportDao.loadTopOne();
    }

    public Passport loadPassport(String loginName) {
        return PassportDao.loadPassport(loginName);
    }

    public boolean deleteDatabase() {
        // True only if Android found and deleted the database file.
        return activity.deleteDatabase(ProjectConst.DB_NAME);
    }

    public void initDatabase() {
        SQLiteDatabase db = getDB();
        db.beginTransaction();
        try {
			dbHelper.initTables(db);
            db.setTransactionSuccessful();

            // Set only when initTables returns without throwing. commit writes the flag
            // synchronously, before endTransaction commits the tables. If initTables fails, the
            // transaction rolls back and the exception propagates.
            activity.getSharedPreferences("dbFlag", 0).edit().putBoolean("db", true).commit();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

}
