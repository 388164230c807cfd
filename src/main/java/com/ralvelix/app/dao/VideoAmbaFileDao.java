/*
 * Maps VideoAmbaFile entities to rows of VIDEO_AMBA_FILE for greenDAO, storing the fileTime value
 * as the _id key. Unlike the UPGRADE table, several columns are NOT NULL: fileName and filePath
 * are bound and read without null checks, and the primitive fileSize, fileType, show and download
 * always get a value. The Properties ordinals, CREATE TABLE order, statement indexes and cursor
 * offsets share one sequence and must change together.
 */
package com.ralvelix.app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ralvelix.app.entity.VideoAmbaFile;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "VIDEO_AMBA_FILE".
*/
public class VideoAmbaFileDao extends AbstractDao<VideoAmbaFile, Long> {

    public static final String TABLENAME = "VIDEO_AMBA_FILE";

    /**
     * Properties of entity VideoAmbaFile.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * fileTime is the primary key, so two files with the same time value cannot both be
         * stored; a plain insert of the second one fails with a constraint error.
         */
        public final static Property fileTime = new Property(0, Long.class, "fileTime", true, "_id");
        public final static Property fileName = new Property(1, String.class, "fileName", false, "FILE_NAME");
        public final static Property filePath = new Property(2, String.class, "filePath", false, "FILE_PATH");
        /**
         * Primitive types here (long, int, boolean) map to NOT NULL columns, so these fields can
         * never be stored as NULL.
         */
        public final static Property fileSize = new Property(3, long.class, "fileSize", false, "FILE_SIZE");
        public final static Property downloadh264File = new Property(4, String.class, "downloadh264File", false, "DOWNLOADH264_FILE");
        public final static Property locationFileThumb = new Property(5, String.class, "locationFileThumb", false, "LOCATION_FILE_THUMB");
        public final static Property locationImageThumb = new Property(6, String.class, "locationImageThumb", false, "LOCATION_IMAGE_THUMB");
        public final static Property fileDirTime = new Property(7, String.class, "fileDirTime", false, "FILE_DIR_TIME");
        public final static Property fileType = new Property(8, int.class, "fileType", false, "FILE_TYPE");
        public final static Property show = new Property(9, boolean.class, "show", false, "SHOW");
        public final static Property download = new Property(10, boolean.class, "download", false, "DOWNLOAD");
    }


    public VideoAmbaFileDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"VIDEO_AMBA_FILE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY UNIQUE ," + // 0: fileTime
                "\"FILE_NAME\" TEXT NOT NULL ," + // 1: fileName
                "\"FILE_PATH\" TEXT NOT NULL UNIQUE ," + // 2: filePath
                "\"FILE_SIZE\" INTEGER NOT NULL ," + // 3: fileSize
                "\"DOWNLOADH264_FILE\" TEXT," + // 4: downloadh264File
                "\"LOCATION_FILE_THUMB\" TEXT," + // 5: locationFileThumb
                "\"LOCATION_IMAGE_THUMB\" TEXT," + // 6: locationImageThumb
                "\"FILE_DIR_TIME\" TEXT," + // 7: fileDirTime
                "\"FILE_TYPE\" INTEGER NOT NULL ," + // 8: fileType
                "\"SHOW\" INTEGER NOT NULL ," + // 9: show
                "\"DOWNLOAD\" INTEGER NOT NULL );"); // 10: download
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, execSQL fails when the table is absent; DevOpenHelper passes true.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VIDEO_AMBA_FILE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, VideoAmbaFile entity) {
        // Clearing resets every parameter to NULL, so the optional string columns skipped below
        // are stored as NULL rather than the previous entity's values.
        stmt.clearBindings();
 
        Long fileTime = entity.getFileTime();
        if (fileTime != null) {
            stmt.bindLong(1, fileTime);
        }
        // fileName and filePath are bound without a null check because their columns are NOT NULL;
        // the Android statement's bindString throws IllegalArgumentException on null, so callers
        // must set both before insert.
        stmt.bindString(2, entity.getFileName());
        stmt.bindString(3, entity.getFilePath());
        stmt.bindLong(4, entity.getFileSize());
 
        String downloadh264File = entity.getDownloadh264File();
        if (downloadh264File != null) {
            stmt.bindString(5, downloadh264File);
        }
 
        String locationFileThumb = entity.getLocationFileThumb();
        if (locationFileThumb != null) {
            stmt.bindString(6, locationFileThumb);
        }
 
        String locationImageThumb = entity.getLocationImageThumb();
        if (locationImageThumb != null) {
            stmt.bindString(7, locationImageThumb);
        }
 
        String fileDirTime = entity.getFileDirTime();
        if (fileDirTime != null) {
            stmt.bindString(8, fileDirTime);
        }
        stmt.bindLong(9, entity.getFileType());
        // show and download go in as 1 or 0, and readEntity treats any non-zero value as true.
        stmt.bindLong(10, entity.getShow() ? 1L: 0L);
        stmt.bindLong(11, entity.getDownload() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, VideoAmbaFile entity) {
        stmt.clearBindings();
 
        Long fileTime = entity.getFileTime();
        if (fileTime != null) {
            stmt.bindLong(1, fileTime);
        }
        stmt.bindString(2, entity.getFileName());
        stmt.bindString(3, entity.getFilePath());
        stmt.bindLong(4, entity.getFileSize());
 
        String downloadh264File = entity.getDownloadh264File();
        if (downloadh264File != null) {
            stmt.bindString(5, downloadh264File);
        }
 
        String locationFileThumb = entity.getLocationFileThumb();
        if (locationFileThumb != null) {
            stmt.bindString(6, locationFileThumb);
        }
 
        String locationImageThumb = entity.getLocationImageThumb();
        if (locationImageThumb != null) {
            stmt.bindString(7, locationImageThumb);
        }
 
        String fileDirTime = entity.getFileDirTime();
        if (fileDirTime != null) {
            stmt.bindString(8, fileDirTime);
        }
        stmt.bindLong(9, entity.getFileType());
        stmt.bindLong(10, entity.getShow() ? 1L: 0L);
        stmt.bindLong(11, entity.getDownload() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id comes back as null, not 0, so it is not mistaken for fileTime 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public VideoAmbaFile readEntity(Cursor cursor, int offset) {
        // Columns are read from offset upward; with offset 0, fileType comes from column 8 and
        // download from column 10. NOT NULL columns are read without isNull checks, relying on the
        // schema to keep them filled.
        VideoAmbaFile entity = new VideoAmbaFile( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // fileTime
            cursor.getString(offset + 1), // fileName
            cursor.getString(offset + 2), // filePath
            cursor.getLong(offset + 3), // fileSize
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // downloadh264File
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // locationFileThumb
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // locationImageThumb
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // fileDirTime
            cursor.getInt(offset + 8), // fileType
            cursor.getShort(offset + 9) != 0, // show
            cursor.getShort(offset + 10) != 0 // download
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, VideoAmbaFile entity, int offset) {
        // Overwrites every field of an existing entity in place, including the key, from the row
        // at offset.
        entity.setFileTime(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFileName(cursor.getString(offset + 1));
        entity.setFilePath(cursor.getString(offset + 2));
        entity.setFileSize(cursor.getLong(offset + 3));
        entity.setDownloadh264File(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLocationFileThumb(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLocationImageThumb(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFileDirTime(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setFileType(cursor.getInt(offset + 8));
        entity.setShow(cursor.getShort(offset + 9) != 0);
        entity.setDownload(cursor.getShort(offset + 10) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(VideoAmbaFile entity, long rowId) {
        // rowId equals _id because _id is the INTEGER PRIMARY KEY, so an entity inserted with a
        // null fileTime gets the generated rowid as its fileTime, e.g. 1 in an empty table.
        entity.setFileTime(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(VideoAmbaFile entity) {
        // A null entity gives a null key.
        if(entity != null) {
            return entity.getFileTime();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(VideoAmbaFile entity) {
        // save uses this to choose between update, when the key is present, and insert, when it is
        // null.
        return entity.getFileTime() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class write the new key back through updateKeyAfterInsert
        // after insert.
        return true;
    }
    
}
