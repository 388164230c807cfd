/*
 * Base for stores: passes the application context to the shared DatabaseManager, and close
 * releases its session.
 */
package com.ralvelix.app.database;

import android.content.Context;

public abstract class BaseDao<T> {
    DatabaseManager databaseManager = DatabaseManager.getInstance();

    BaseDao(Context context) {
        databaseManager.setContext(context.getApplicationContext());
    }

    public void close() {
        databaseManager.release();
    }
}
