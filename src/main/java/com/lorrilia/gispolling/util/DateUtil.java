/*
 * Formats dates as local-time text in one fixed pattern.
 */
package com.lorrilia.gispolling.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类. Times are kept as "yyyy-MM-dd HH:mm:ss" text, the form PollingTaskViewActivity parses
 * and SQLite's datetime() reads.
 */
public class DateUtil {
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String getDateNow() {
        return getDateString(new Date());
    }

    public static String getDateString(Date date) {
        // A fresh formatter on each call, so no SimpleDateFormat instance is shared between
        // threads; the default time zone applies.
        return new SimpleDateFormat(PATTERN).format(date);
    }
}
