/*
 * Holds one lazily built greenDAO master and session for the whole app. The master is built on the
 * first getDaoSession call from a DatabaseHelper that uses the stored context, so setContext must
 * come first. release drops the session, and the next call builds a new one from the same master.
 */
package com.ralvelix.app.database;

import android.annotation.SuppressLint;
import android.content.Context;

import com.ralvelix.app.config.AppConfig;
import com.ralvelix.app.dao.AppDaoMaster;
import com.ralvelix.app.dao.AppDaoSession;

public class DatabaseManager {
    @SuppressLint("StaticFieldLeak")
    private static volatile DatabaseManager instance = new DatabaseManager();

    @SuppressLint("StaticFieldLeak")
    private static AppDaoMaster.DevOpenHelper database;
    private static AppDaoMaster daoMaster;

    /**
     * The master and session are static, so every store shares them.
     */
    private static AppDaoSession daoSession;

    public static DatabaseManager getInstance() {
        return instance;
    }

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    private AppDaoMaster getDaoMaster() {
        if (daoMaster == null) {
            DatabaseHelper helper = new DatabaseHelper(context, AppConfig.INSTANCE.getDbName(), null);
            // Opening the writable database on first use may run DatabaseHelper.onUpgrade when the
            // schema version has changed.
            daoMaster = new AppDaoMaster(helper.getWritableDatabase());
        }

        return daoMaster;
    }

    public AppDaoSession getDaoSession() {
        if (daoSession == null) {
            if (daoMaster == null) {
                daoMaster = getDaoMaster();
            }

            daoSession = daoMaster.newSession();
        }

        return daoSession;
    }

    public void release() {
        closeDatabase();
        clearDaoSession();
    }

    private void closeDatabase() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    private void clearDaoSession() {
        if (daoSession != null) {
            // Clearing identity scopes drops cached entities, so a later session reads rows from
            // the database again.
            daoSession.clearIdentityScopes();
            daoSession = null;
        }
    }
}
