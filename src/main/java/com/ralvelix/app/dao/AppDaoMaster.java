/*
 * Defines the greenDAO schema of two tables, UPGRADE and VIDEO_AMBA_FILE, at version 4. The static
 * helpers hand table creation and removal to each DAO, and the open helpers run them on first open
 * or on upgrade. The master registers both DAO classes so that newSession can build sessions from
 * their configs.
 */
package com.ralvelix.app.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class AppDaoMaster extends AbstractDaoMaster {
    /**
     * Handed to the open helper as the database version; raising it on a device with an older file
     * triggers onUpgrade, which in DevOpenHelper wipes every row of both tables.
     */
    public static final int SCHEMA_VERSION = 4;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        UpgradeDao.createTable(db, ifNotExists);
        VideoAmbaFileDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        UpgradeDao.dropTable(db, ifExists);
        VideoAmbaFileDao.dropTable(db, ifExists);
    }
    
    public static abstract class AppOpenHelper extends DatabaseOpenHelper {
        public AppOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passes false because onCreate only runs for a database with no schema yet, so the
            // tables cannot already exist.
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade and creates them again. */
    public static class DevOpenHelper extends AppOpenHelper {
        protected DevOpenHelper(Context context, String name) {
            super(context, name, null);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // ifExists is true so that a table missing from the old schema does not make the DROP
            // fail; all stored rows are lost before onCreate rebuilds the tables.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public AppDaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public AppDaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Both DAO classes must be registered here, since AppDaoSession looks each one up in
        // daoConfigMap and clones it.
        registerDaoClass(UpgradeDao.class);
        registerDaoClass(VideoAmbaFileDao.class);
    }
    
    public AppDaoSession newSession() {
        return new AppDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public AppDaoSession newSession(IdentityScopeType type) {
        return new AppDaoSession(db, type, daoConfigMap);
    }
    
}
