/*
 * Stores login passports keyed by name and loads them back, using static ActiveAndroid calls with
 * no shared state. Insert adds a row only when the name is new. Update either adds the row or
 * copies the incoming fields onto the stored row of that name. The latest login is found by
 * sorting on loginDate, which insert and the existing-row update path set to the current time.
 */
package com.syvatec.dao;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import java.util.List;

import org.dalnono.leas.entity.Passport;

public class PassportDao {
    /**
     * Only an unsaved passport (id null or -1) whose name has no row is saved, stamped with the
     * current time; any other case returns false.
     */
    public static boolean insertPassport(Passport passport) {
        if (passport.getId() == null || passport.getId() == -1L) {
            List<Passport> dbPassports = new Select()
                    .from(Passport.class)
                    .where("name = ?", passport.getmName())
                    .execute();
            if (dbPassports == null || dbPassports.size() <= 0) {
                passport.setmLoginDate(System.currentTimeMillis());
                passport.save();
                if (passport.getId() != -1) return true;
            }
        }
        return false;
    }

    /**
     * For an unsaved passport, any existing row of the same name takes its alias, tokens, device,
     * region, role, error and md5 fields plus a fresh login time, so the stored row keeps its own
     * id. A passport that already has an id is not saved, and false is returned.
     */
    public static boolean updatePassport(Passport passport) {
        if (passport.getId() == null || passport.getId() == -1L) {
            ActiveAndroid.beginTransaction();
            try {
                List<Passport> dbPassports = new Select()
                        .from(Passport.class)
                        .where("name = ?", passport.getmName())
                        .execute();
                if (dbPassports == null || dbPassports.size() <= 0) {
                    passport.save();
                    ActiveAndroid.setTransactionSuccessful();
                    return passport.getId() == -1L ? false : true;
                } else {
                    Passport dbPassport = dbPassports.get(0);
                    dbPassport.setmAlias(passport.getmAlias());
                    dbPassport.setmToken(passport.getmToken());
                    dbPassport.setmFcToken(passport.getmFcToken());
                    dbPassport.setmImei(passport.getmImei());
                    dbPassport.setmFcNid(passport.getmFcNid());
                    dbPassport.setmRegionCode(passport.getmRegionCode());
                    dbPassport.setmRole(passport.getmRole());
                    dbPassport.setmError(passport.getmError());
                    dbPassport.setmMd5(passport.getmMd5());
                    dbPassport.setmLoginDate(System.currentTimeMillis());
                    dbPassport.save();
                    ActiveAndroid.setTransactionSuccessful();
                    return true;
                }
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
        return false;
    }

    /**
     * Sorting by loginDate descending puts the latest login first; an empty table or any exception
     * gives null.
     */
    public static Passport loadTopOne() {
        try {
            List<Passport> dbPassports = new Select()
                    .from(Passport.class)
                    .orderBy("loginDate desc")
                    .execute();
            if (dbPassports == null || dbPassports.size() <= 0) return null;
            return dbPassports.get(0);
        } catch (Exception ex) {
            return null;
        }
    }

    public static Passport loadPassport(String loginName) {
        try {
            return new Select().from(Passport.class).where(" name = ?", loginName).executeSingle();
        } catch (Exception ex) {
            return null;
        }
    }
}
