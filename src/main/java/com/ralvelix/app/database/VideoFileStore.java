/*
 * Reads and writes VideoAmbaFile rows through the shared greenDAO session. It asks the manager for
 * the session on every call, so a release between calls is picked up.
 */
package com.ralvelix.app.database;

import android.content.Context;

import com.ralvelix.app.dao.VideoAmbaFileDao;
import com.ralvelix.app.entity.VideoAmbaFile;

import java.util.List;

public class VideoFileStore extends BaseDao<VideoAmbaFile> {
    public VideoFileStore(Context context) {
        super(context);
    }

    public boolean insert(VideoAmbaFile file) {
        // insertOrReplace returns the row id; any value other than -1 counts as success.
        return databaseManager.getDaoSession().getVideoAmbaFileDao().insertOrReplace(file) != -1;
    }

    public void insertAll(final List<VideoAmbaFile> entities) {
        // Writes the whole list in one transaction, replacing rows whose keys match.
        databaseManager.getDaoSession().getVideoAmbaFileDao().insertOrReplaceInTx(entities);
    }

    public boolean delete(VideoAmbaFile file) {
        boolean delete = false;
        // Any exception is printed and reported as false.
        try {
            databaseManager.getDaoSession().delete(file);
            delete = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return delete;
    }

    /**
     * Synchronized only on this store instance; any exception is printed and reported as false.
     */
    public synchronized boolean deleteAll() {
        boolean deleteAll = false;
        try {
            databaseManager.getDaoSession().deleteAll(VideoAmbaFile.class);
            deleteAll = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleteAll;
    }

    public List<VideoAmbaFile> queryFiles() {
        // Returns rows whose fileType is 2 or that are marked downloaded, newest fileTime first.
        return databaseManager.getDaoSession().queryBuilder(VideoAmbaFile.class)
                .whereOr(VideoAmbaFileDao.Properties.fileType.eq(2), VideoAmbaFileDao.Properties.download.eq(true)).orderDesc(VideoAmbaFileDao.Properties.fileTime)
                .list();
    }

    public VideoAmbaFile loadById(Long id) {
        // Looks the row up by primary key; returns null when no row matches.
        return databaseManager.getDaoSession().load(VideoAmbaFile.class, id);
    }
}
