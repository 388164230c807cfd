/*
 * Replacement for the greenDAO schema-upgrade helper library (not served), with the members
 * DatabaseHelper calls. It really migrates: each listed table is copied aside, every table is
 * dropped and created again through the listener, and the rows come back in the columns that
 * both versions have (a new NOT NULL column without a default gets 0 or "").
 */
package com.github.a.a.a;

import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.List;

public final class MigrationHelper {

    /** Creates and drops every table of the schema. */
    public interface ReCreateAllTableListener {
        void onCreateAllTables(Database db, boolean ifNotExists);

        void onDropAllTables(Database db, boolean ifExists);
    }

    private MigrationHelper() {
    }

    @SafeVarargs
    public static void migrate(Database db, ReCreateAllTableListener listener, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        List<String> tables = new ArrayList<>();
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            String table = new DaoConfig(db, daoClass).tablename;
            if (exists(db, table)) {
                db.execSQL("DROP TABLE IF EXISTS " + quote(table + "_MIGRATION"));
                db.execSQL("CREATE TABLE " + quote(table + "_MIGRATION") + " AS SELECT * FROM " + quote(table));
                tables.add(table);
            }
        }
        listener.onDropAllTables(db, true);
        listener.onCreateAllTables(db, true);
        for (String table : tables) {
            String temp = table + "_MIGRATION";
            List<String> old = new ArrayList<>();
            for (String[] column : columns(db, temp)) {
                old.add(column[0]);
            }
            StringBuilder names = new StringBuilder();
            StringBuilder values = new StringBuilder();
            List<Object> defaults = new ArrayList<>();
            for (String[] column : columns(db, table)) {
                String value;
                if (old.contains(column[0])) {
                    value = quote(column[0]);
                } else if ("1".equals(column[2]) && column[3] == null) {
                    value = "?";
                    String type = column[1].toUpperCase();
                    defaults.add(type.contains("INT") || type.contains("REAL") ? (Object) 0 : "");
                } else {
                    continue;
                }
                if (names.length() > 0) {
                    names.append(',');
                    values.append(',');
                }
                names.append(quote(column[0]));
                values.append(value);
            }
            if (names.length() > 0) {
                db.execSQL("INSERT INTO " + quote(table) + " (" + names + ") SELECT " + values + " FROM " + quote(temp),
                        defaults.toArray());
            }
            db.execSQL("DROP TABLE " + quote(temp));
        }
    }

    private static boolean exists(Database db, String table) {
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{table})) {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        }
    }

    /** Name, type, not-null flag and default of each column. */
    private static List<String[]> columns(Database db, String table) {
        List<String[]> columns = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null)) {
            while (cursor.moveToNext()) {
                columns.add(new String[]{cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("type")),
                        cursor.getString(cursor.getColumnIndex("notnull")),
                        cursor.getString(cursor.getColumnIndex("dflt_value"))});
            }
        }
        return columns;
    }

    private static String quote(String name) {
        return '"' + name + '"';
    }
}
