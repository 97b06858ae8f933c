// Stands in for ActiveAndroid's Model: stores the @Column fields of a @Table class as rows of an SQLite table.
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {
    private static SQLiteOpenHelper sHelper;

    // row id once saved or loaded; transient, so Gson neither writes nor reads it
    private transient Long mId;

    public static void openDatabase(Context context) {
        sHelper = new SQLiteOpenHelper(context, context.getPackageName() + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Inserts this object as a new row, or updates its row when it was saved or loaded before. */
    public final void save() {
        SQLiteDatabase db = database(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                Object value = field.get(this);
                values.put(field.getAnnotation(Column.class).name(), value == null ? null : value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // This stub's save returns nothing and keeps the id private in mId, unlike ActiveAndroid,
        // whose save returns the row id.
        if (mId == null) {
            mId = db.insert(table(getClass()), null, values);
        } else {
            db.update(table(getClass()), values, "Id=?", new String[]{String.valueOf(mId)});
        }
    }

    public static Model loadFirst(Class<? extends Model> type) {
        Cursor cursor = database(type).query(table(type), null, null, null, null, null, "Id", "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Model model = type.newInstance();
            model.mId = cursor.getLong(cursor.getColumnIndex("Id"));
            for (Field field : columns(type)) {
                field.set(model, cursor.getString(cursor.getColumnIndex(field.getAnnotation(Column.class).name())));
            }
            return model;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
    }

    public static void deleteAll(Class<? extends Model> type) {
        database(type).delete(table(type), null, null);
    }

    private static String table(Class<?> type) {
        return "\"" + type.getAnnotation(Table.class).name() + "\"";
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    // the table is created from the class's annotations on first use
    private static SQLiteDatabase database(Class<?> type) {
        SQLiteDatabase db = sHelper.getWritableDatabase();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(type))
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(type)) {
            // Every column is declared TEXT and filled from toString in this stub, unlike
            // ActiveAndroid, which maps each field's Java type to its own SQLite column type.
            sql.append(", \"").append(field.getAnnotation(Column.class).name()).append("\" TEXT");
        }
        db.execSQL(sql.append(")").toString());
        return db;
    }
}
