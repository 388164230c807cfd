/*
 * Opens the app database and, when the schema version changes, migrates the UpgradeDao and
 * VideoAmbaFileDao tables through MigrationHelper, which calls back to drop and recreate the
 * generated tables.
 */
package com.ralvelix.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralvelix.app.dao.AppDaoMaster;
import com.ralvelix.app.dao.UpgradeDao;
import com.ralvelix.app.dao.VideoAmbaFileDao;

import com.github.a.a.a.MigrationHelper;

import org.greenrobot.greendao.database.Database;

public class DatabaseHelper extends AppDaoMaster.AppOpenHelper {
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // Migrate the listed tables to the new schema
        MigrationHelper.migrate(db,
                new MigrationHelper.ReCreateAllTableListener() {
                    @Override
                    public void onCreateAllTables(Database db, boolean ifNotExists) {
                        AppDaoMaster.createAllTables(db, ifNotExists);
                    }

                    @Override
                    public void onDropAllTables(Database db, boolean ifExists) {
                        AppDaoMaster.dropAllTables(db, ifExists);
                    }
                }, UpgradeDao.class, VideoAmbaFileDao.class);
    }
}
