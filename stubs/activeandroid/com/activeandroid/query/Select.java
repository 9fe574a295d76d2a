// Stands in for ActiveAndroid's query.Select (ActiveAndroid is not served here):
// new Select()[.all()].from(Model class)[.where(clause, args...)][.orderBy(..)].execute()/executeSingle().
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.List;

public final class Select {
    public Select all() {
        return this;
    }

    public <T extends Model> From<T> from(Class<T> type) {
        return new From<T>(type);
    }

    public static final class From<T extends Model> {
        private final Class<T> mType;
        private String mWhere;
        private Object[] mArgs = new Object[0];
        private String mOrderBy;

        From(Class<T> type) {
            mType = type;
        }

        /** Each ? in the clause takes the next argument, bound as text. */
        public From<T> where(String clause, Object... args) {
            mWhere = clause;
            mArgs = args;
            return this;
        }

        public From<T> orderBy(String orderBy) {
            mOrderBy = orderBy;
            return this;
        }

        public List<T> execute() {
            return ActiveAndroid.query(mType, mWhere, mArgs, mOrderBy, null);
        }

        /** The first matching row, or null. */
        public T executeSingle() {
            List<T> rows = ActiveAndroid.query(mType, mWhere, mArgs, mOrderBy, "1");
            return rows.isEmpty() ? null : rows.get(0);
        }
    }
}
