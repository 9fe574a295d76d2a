// Stands in for ActiveAndroid's Model (ActiveAndroid is not served here): a row of its class's
// @Table. The Id is null until the first save, and -1 after a failed insert. Model itself is not
// Serializable, so a serialized copy of a subclass comes back without its Id.
package com.activeandroid;

import android.content.ContentValues;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.Date;

public abstract class Model {
    Long mId;

    public Long getId() {
        return mId;
    }

    /** Inserts the row when it has no Id yet, else updates the row with this Id. */
    public void save() {
        // This save returns nothing, while ActiveAndroid's save returns the row's Id, the value
        // getId gives after the save.
        ContentValues values = new ContentValues();
        try {
            for (Field f : ActiveAndroid.columns(getClass())) {
                String name = "\"" + f.getAnnotation(Column.class).name() + "\"";
                Object v = f.get(this);
                if (v == null) values.putNull(name);
                else if (v instanceof Model) values.put(name, ((Model) v).getId());
                else if (v instanceof Boolean) values.put(name, (Boolean) v ? 1 : 0);
                else if (v instanceof Date) values.put(name, ((Date) v).getTime());
                else if (v instanceof Double || v instanceof Float) values.put(name, ((Number) v).doubleValue());
                else if (v instanceof Number) values.put(name, ((Number) v).longValue());
                else values.put(name, v.toString());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        String table = ActiveAndroid.tableName(getClass());
        if (mId == null) {
            mId = ActiveAndroid.db(getClass()).insert(table, null, values);
            if (mId != -1L) ActiveAndroid.sCache.put(ActiveAndroid.key(getClass(), mId), this);
        } else {
            ActiveAndroid.db(getClass()).update(table, values, "Id = ?", new String[]{mId.toString()});
        }
    }

    public void delete() {
        ActiveAndroid.db(getClass()).delete(ActiveAndroid.tableName(getClass()), "Id = ?",
                new String[]{String.valueOf(mId)});
        ActiveAndroid.sCache.remove(ActiveAndroid.key(getClass(), mId));
    }

    /** The row with this Id (the object already read for it, if any, filled from the row), or null. */
    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where("Id = ?", id).executeSingle();
    }
}
