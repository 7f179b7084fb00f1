package com.afollestad.inquiry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.afollestad.inquiry.annotations.Column;
import com.afollestad.inquiry.callbacks.RunCallback;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Inquiry library, which no registry serves: a small replacement over Android's
 * SQLite with only the members this app calls. A model's table is its class's simple name in upper
 * case, created on first use; its columns are the fields it marks with @Column (String as TEXT,
 * int and boolean as INTEGER). Values are bound as parameters.
 */
public class Inquiry {

    private static Inquiry instance;

    private final SQLiteDatabase database;

    private Inquiry(final SQLiteDatabase database) {
        this.database = database;
    }

    public static class Builder {

        private final Context context;
        private final String databaseName;

        private Builder(final Context context, final String databaseName) {
            this.context = context;
            this.databaseName = databaseName;
        }

        /**
         * Opens the database, created on first use, as the instance that Inquiry.get gives.
         */
        public Inquiry build() {
            instance = new Inquiry(context.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null));
            return instance;
        }

    }

    public static Builder newInstance(final Context context, final String databaseName) {
        return new Builder(context, databaseName);
    }

    /**
     * Closes the open database.
     */
    public static void destroy(final Context context) {
        if (instance != null) {
            instance.database.close();
            instance = null;
        }
    }

    public static Inquiry get(final Context context) {
        return instance;
    }

    public <T> Query<T> select(final Class<T> rowType) {
        return new Query<>(database, rowType, Query.SELECT);
    }

    public <T> Query<T> insert(final Class<T> rowType) {
        return new Query<>(database, rowType, Query.INSERT);
    }

    public <T> Query<T> update(final Class<T> rowType) {
        return new Query<>(database, rowType, Query.UPDATE);
    }

    public <T> Query<T> delete(final Class<T> rowType) {
        return new Query<>(database, rowType, Query.DELETE);
    }

    public static class Query<T> {

        static final int SELECT = 0;
        static final int INSERT = 1;
        static final int UPDATE = 2;
        static final int DELETE = 3;

        private final SQLiteDatabase database;
        private final Class<T> rowType;
        private final int kind;
        private final String table;
        private final List<Field> columns = new ArrayList<>();

        private String where;
        private String[] whereArgs;
        private T value;

        Query(final SQLiteDatabase database, final Class<T> rowType, final int kind) {
            this.database = database;
            this.rowType = rowType;
            this.kind = kind;
            table = rowType.getSimpleName().toUpperCase(Locale.ROOT);

            final StringBuilder definition = new StringBuilder();
            // Only String, int and boolean fields are mapped here, other types going through
            // getInt and setInt; Inquiry itself also handles types such as long and double.
            for (final Field field : rowType.getDeclaredFields()) {
                final Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    columns.add(field);
                    definition.append(definition.length() == 0 ? "" : ", ").append(column.name())
                            .append(field.getType() == String.class ? " TEXT" : " INTEGER");
                }
            }
            database.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + definition + ")");
        }

        /**
         * The where clause, each ? bound to the matching argument.
         */
        public Query<T> where(final String where, final Object... args) {
            this.where = where;
            whereArgs = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                whereArgs[i] = String.valueOf(args[i]);
            }
            return this;
        }

        /**
         * The row to insert, or the values to update with.
         */
        public Query<T> values(final T value) {
            this.value = value;
            return this;
        }

        /**
         * The first selected row, or null.
         */
        public T first() {
            final T[] rows = all();
            return rows == null ? null : rows[0];
        }

        /**
         * All selected rows, or null when there are none.
         */
        @SuppressWarnings("unchecked")
        public T[] all() {
            final Cursor cursor = database.query(table, null, where, whereArgs, null, null, null);
            try {
                if (cursor.getCount() == 0) {
                    return null;
                }

                final T[] rows = (T[]) Array.newInstance(rowType, cursor.getCount());
                for (int i = 0; cursor.moveToNext(); i++) {
                    rows[i] = rowType.newInstance();
                    for (final Field field : columns) {
                        final int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                        if (field.getType() == String.class) {
                            field.set(rows[i], cursor.getString(index));
                        } else if (field.getType() == boolean.class) {
                            field.setBoolean(rows[i], cursor.getInt(index) != 0);
                        } else {
                            field.setInt(rows[i], cursor.getInt(index));
                        }
                    }
                }
                return rows;
            } catch (final ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } finally {
                cursor.close();
            }
        }

        /**
         * Inserts the row and hands the new row id to the callback.
         */
        public void run(final RunCallback<Long[]> callback) {
            final long id = database.insert(table, null, contentValues());
            callback.result(new Long[]{id});
        }

        /**
         * Updates or deletes the matching rows and returns their count.
         */
        public Integer run() {
            return kind == UPDATE ? database.update(table, contentValues(), where, whereArgs) : database.delete(table, where, whereArgs);
        }

        private ContentValues contentValues() {
            final ContentValues values = new ContentValues();
            try {
                for (final Field field : columns) {
                    final String name = field.getAnnotation(Column.class).name();
                    if (field.getType() == String.class) {
                        values.put(name, (String) field.get(value));
                    } else if (field.getType() == boolean.class) {
                        values.put(name, field.getBoolean(value) ? 1 : 0);
                    } else {
                        values.put(name, field.getInt(value));
                    }
                }
            } catch (final IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return values;
        }

    }

}
