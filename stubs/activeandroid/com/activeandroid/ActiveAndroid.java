// Stands in for ActiveAndroid (com.activeandroid), which no registry here serves: a small ORM on
// android.database.sqlite, written from this app's own calls. Models are kept in the app's own
// database file (polling.db, the file util/DBHelper opens), one table per @Table class, made from its
// @Column fields when the class is first used.
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ActiveAndroid {
    private static final String DB_NAME = "polling.db";
    private static SQLiteDatabase sDb;
    // One object per stored row while the connection is open, keyed by class name + "#" + Id; each
    // query fills it from its row again.
    static final Map<String, Model> sCache = new ConcurrentHashMap<>();
    private static final Set<Class<?>> sTables = ConcurrentHashMap.newKeySet();
    private static final Map<Class<?>, List<Field>> sColumns = new ConcurrentHashMap<>();

    private ActiveAndroid() {
    }

    /**
     * The database file is always polling.db here, while ActiveAndroid takes the database name and
     * version from the manifest's AA_DB_NAME and AA_DB_VERSION meta-data and creates the tables of
     * all model classes when it initializes.
     */
    public static synchronized void initialize(Context context) {
        dispose();
        sDb = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
    }

    public static synchronized void dispose() {
        if (sDb != null) sDb.close();
        sDb = null;
        sCache.clear();
        sTables.clear();
    }

    // SQLiteDatabase keeps a transaction on the calling thread's connection, so every save and query
    // of that thread sees it; nested ones commit with the outermost, one ended unmarked rolls all back.
    public static void beginTransaction() {
        sDb.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        sDb.setTransactionSuccessful();
    }

    public static void endTransaction() {
        sDb.endTransaction();
    }

    public static boolean inTransaction() {
        return sDb != null && sDb.inTransaction();
    }

    /** For query.Select: the rows of type's table that match (args bound as text), as models. */
    public static <T extends Model> List<T> query(Class<T> type, String where, Object[] args,
            String orderBy, String limit) {
        String sql = "SELECT * FROM " + tableName(type) + (where == null ? "" : " WHERE " + where)
                + (orderBy == null ? "" : " ORDER BY " + orderBy) + (limit == null ? "" : " LIMIT " + limit);
        String[] bind = new String[args.length];
        for (int i = 0; i < args.length; i++) bind[i] = args[i].toString();
        List<Object[]> rows = new ArrayList<>();
        Map<String, Integer> index = new HashMap<>();
        Cursor c = db(type).rawQuery(sql, bind);
        try {
            String[] names = c.getColumnNames();
            for (int i = 0; i < names.length; i++) index.put(names[i], i);
            while (c.moveToNext()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER: row[i] = c.getLong(i); break;
                        case Cursor.FIELD_TYPE_FLOAT: row[i] = c.getDouble(i); break;
                        case Cursor.FIELD_TYPE_STRING: row[i] = c.getString(i); break;
                        default: row[i] = null;
                    }
                }
                rows.add(row);
            }
        } finally {
            c.close();
        }
        List<T> result = new ArrayList<>();
        for (Object[] row : rows) result.add(fromRow(type, row, index));
        return result;
    }

    private static <T extends Model> T fromRow(Class<T> type, Object[] row, Map<String, Integer> index) {
        Long id = (Long) row[index.get("Id")];
        // The object already read for this row, if any, is filled from the row as it is stored now.
        Model cached = sCache.get(key(type, id));
        try {
            if (cached == null) {
                Constructor<T> ctor = type.getDeclaredConstructor();
                ctor.setAccessible(true);
                T created = ctor.newInstance();
                created.mId = id;
                cached = sCache.putIfAbsent(key(type, id), created);
                if (cached == null) cached = created;
            }
            T model = type.cast(cached);
            for (Field f : columns(type)) {
                Integer i = index.get(f.getAnnotation(Column.class).name());
                if (i == null || (row[i] == null && f.getType().isPrimitive())) continue;
                f.set(model, fromColumn(f.getType(), row[i]));
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromColumn(Class<?> t, Object raw) {
        if (raw == null) return null;
        if (t == String.class) return raw.toString();
        if (Model.class.isAssignableFrom(t)) return Model.load((Class) t, ((Number) raw).longValue());
        Number n = (Number) raw;
        if (t == int.class || t == Integer.class) return n.intValue();
        if (t == long.class || t == Long.class) return n.longValue();
        if (t == double.class || t == Double.class) return n.doubleValue();
        if (t == boolean.class || t == Boolean.class) return n.longValue() != 0;
        if (t == Date.class) return new Date(n.longValue());
        throw new IllegalArgumentException("column type " + t);
    }

    static String key(Class<?> type, long id) {
        return type.getName() + "#" + id;
    }

    static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    static List<Field> columns(Class<?> type) {
        return sColumns.computeIfAbsent(type, t -> {
            List<Field> list = new ArrayList<>();
            for (Class<?> c = t; c != Model.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getAnnotation(Column.class) == null) continue;
                    f.setAccessible(true);
                    list.add(f);
                }
            }
            return list;
        });
    }

    /** The connection, with type's table made if it is not there yet. */
    static SQLiteDatabase db(Class<?> type) {
        SQLiteDatabase db = sDb;
        if (!sTables.contains(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName(type)
                    + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : columns(type)) {
                Class<?> t = f.getType();
                sql.append(", \"").append(f.getAnnotation(Column.class).name()).append("\" ").append(
                        t == String.class ? "TEXT" : t == double.class || t == Double.class ? "REAL" : "INTEGER");
            }
            db.execSQL(sql.append(")").toString());
            // Made inside a transaction, the table is gone again if that transaction rolls back.
            if (!db.inTransaction()) sTables.add(type);
        }
        return db;
    }
}
