/*
 * Maps Upgrade entities to rows of the UPGRADE table for greenDAO: a nullable long key stored in
 * _id plus twelve nullable TEXT columns. The Properties ordinals, the CREATE TABLE column order,
 * the statement parameter indexes (ordinal plus one) and the cursor offsets all follow the same
 * sequence, so a column added or moved must be changed in every one of them together. bindValues
 * writes an entity into a statement, the readEntity methods rebuild or refill one from a cursor
 * row, and updateKeyAfterInsert, getKey and hasKey let the base class track each entity's key.
 */
package com.ralvelix.app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ralvelix.app.entity.Upgrade;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "UPGRADE".
*/
public class UpgradeDao extends AbstractDao<Upgrade, Long> {

    /**
     * Must match the table name used in the CREATE and DROP statements below.
     */
    public static final String TABLENAME = "UPGRADE";

    /**
     * Properties of entity Upgrade.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property holds the ordinal, Java type, property name, primary-key flag and column
         * name; id is the only key and maps to _id. greenDAO reads these static fields to build
         * the table's column list, and the ordinal sets each column's position.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property oldUpgradeVersion = new Property(1, String.class, "old_upgrade_version", false, "OLD_UPGRADE_VERSION");
        public final static Property upgradeVersion = new Property(2, String.class, "upgrade_version", false, "UPGRADE_VERSION");
        public final static Property upgradeFileMd5 = new Property(3, String.class, "upgrade_file_md5", false, "UPGRADE_FILE_MD5");
        /**
         * The file size is kept as TEXT, not a number, so sorting or comparing this column in a
         * query works on strings: "9" sorts after "10".
         */
        public final static Property upgradeFileSize = new Property(4, String.class, "upgrade_file_size", false, "UPGRADE_FILE_SIZE");
        public final static Property upgradeFile = new Property(5, String.class, "upgrade_file", false, "UPGRADE_FILE");
        public final static Property upgradeUrl = new Property(6, String.class, "upgrade_url", false, "UPGRADE_URL");
        public final static Property upgradeInfo = new Property(7, String.class, "upgrade_info", false, "UPGRADE_INFO");
        public final static Property upgradeDate = new Property(8, String.class, "upgrade_date", false, "UPGRADE_DATE");
        public final static Property manualVersion = new Property(9, String.class, "manual_version", false, "MANUAL_VERSION");
        public final static Property manualFileMd5 = new Property(10, String.class, "manual_file_md5", false, "MANUAL_FILE_MD5");
        public final static Property manualFile = new Property(11, String.class, "manual_file", false, "MANUAL_FILE");
        public final static Property manualUrl = new Property(12, String.class, "manual_url", false, "MANUAL_URL");
    }


    public UpgradeDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The IF NOT EXISTS prefix lets the call run against a database that may already have the
        // table; without it a second create throws.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"UPGRADE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"OLD_UPGRADE_VERSION\" TEXT," + // 1: old_upgrade_version
                "\"UPGRADE_VERSION\" TEXT," + // 2: upgrade_version
                "\"UPGRADE_FILE_MD5\" TEXT," + // 3: upgrade_file_md5
                "\"UPGRADE_FILE_SIZE\" TEXT," + // 4: upgrade_file_size
                "\"UPGRADE_FILE\" TEXT," + // 5: upgrade_file
                "\"UPGRADE_URL\" TEXT," + // 6: upgrade_url
                "\"UPGRADE_INFO\" TEXT," + // 7: upgrade_info
                "\"UPGRADE_DATE\" TEXT," + // 8: upgrade_date
                "\"MANUAL_VERSION\" TEXT," + // 9: manual_version
                "\"MANUAL_FILE_MD5\" TEXT," + // 10: manual_file_md5
                "\"MANUAL_FILE\" TEXT," + // 11: manual_file
                "\"MANUAL_URL\" TEXT);"); // 12: manual_url
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there raises an error from execSQL.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"UPGRADE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Upgrade entity) {
        // Statements are reused between entities, so clearing first resets every parameter to
        // NULL; a field skipped below because it is null is then written as NULL instead of the
        // previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so SQLite assigns the next rowid, e.g. 1 in an empty
        // table, and updateKeyAfterInsert copies it back.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String old_upgrade_version = entity.getOld_upgrade_version();
        if (old_upgrade_version != null) {
            stmt.bindString(2, old_upgrade_version);
        }
 
        String upgrade_version = entity.getUpgrade_version();
        if (upgrade_version != null) {
            stmt.bindString(3, upgrade_version);
        }
 
        String upgrade_file_md5 = entity.getUpgrade_file_md5();
        if (upgrade_file_md5 != null) {
            stmt.bindString(4, upgrade_file_md5);
        }
 
        String upgrade_file_size = entity.getUpgrade_file_size();
        if (upgrade_file_size != null) {
            stmt.bindString(5, upgrade_file_size);
        }
 
        String upgrade_file = entity.getUpgrade_file();
        if (upgrade_file != null) {
            stmt.bindString(6, upgrade_file);
        }
 
        String upgrade_url = entity.getUpgrade_url();
        if (upgrade_url != null) {
            stmt.bindString(7, upgrade_url);
        }
 
        String upgrade_info = entity.getUpgrade_info();
        if (upgrade_info != null) {
            stmt.bindString(8, upgrade_info);
        }
 
        String upgrade_date = entity.getUpgrade_date();
        if (upgrade_date != null) {
            stmt.bindString(9, upgrade_date);
        }
 
        String manual_version = entity.getManual_version();
        if (manual_version != null) {
            stmt.bindString(10, manual_version);
        }
 
        String manual_file_md5 = entity.getManual_file_md5();
        if (manual_file_md5 != null) {
            stmt.bindString(11, manual_file_md5);
        }
 
        String manual_file = entity.getManual_file();
        if (manual_file != null) {
            stmt.bindString(12, manual_file);
        }
 
        String manual_url = entity.getManual_url();
        if (manual_url != null) {
            stmt.bindString(13, manual_url);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Upgrade entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String old_upgrade_version = entity.getOld_upgrade_version();
        if (old_upgrade_version != null) {
            stmt.bindString(2, old_upgrade_version);
        }
 
        String upgrade_version = entity.getUpgrade_version();
        if (upgrade_version != null) {
            stmt.bindString(3, upgrade_version);
        }
 
        String upgrade_file_md5 = entity.getUpgrade_file_md5();
        if (upgrade_file_md5 != null) {
            stmt.bindString(4, upgrade_file_md5);
        }
 
        String upgrade_file_size = entity.getUpgrade_file_size();
        if (upgrade_file_size != null) {
            stmt.bindString(5, upgrade_file_size);
        }
 
        String upgrade_file = entity.getUpgrade_file();
        if (upgrade_file != null) {
            stmt.bindString(6, upgrade_file);
        }
 
        String upgrade_url = entity.getUpgrade_url();
        if (upgrade_url != null) {
            stmt.bindString(7, upgrade_url);
        }
 
        String upgrade_info = entity.getUpgrade_info();
        if (upgrade_info != null) {
            stmt.bindString(8, upgrade_info);
        }
 
        String upgrade_date = entity.getUpgrade_date();
        if (upgrade_date != null) {
            stmt.bindString(9, upgrade_date);
        }
 
        String manual_version = entity.getManual_version();
        if (manual_version != null) {
            stmt.bindString(10, manual_version);
        }
 
        String manual_file_md5 = entity.getManual_file_md5();
        if (manual_file_md5 != null) {
            stmt.bindString(11, manual_file_md5);
        }
 
        String manual_file = entity.getManual_file();
        if (manual_file != null) {
            stmt.bindString(12, manual_file);
        }
 
        String manual_url = entity.getManual_url();
        if (manual_url != null) {
            stmt.bindString(13, manual_url);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null rather than 0 for a NULL key, because getLong on a NULL column yields 0,
        // which would look like a real id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Upgrade readEntity(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column, so with offset 5 the id is
        // read from column 5 and manual_url from column 17; this lets the same code read an entity
        // that starts partway along a joined row.
        Upgrade entity = new Upgrade( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // old_upgrade_version
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // upgrade_version
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // upgrade_file_md5
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // upgrade_file_size
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // upgrade_file
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // upgrade_url
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // upgrade_info
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // upgrade_date
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // manual_version
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // manual_file_md5
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // manual_file
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // manual_url
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Upgrade entity, int offset) {
        // Refills an existing object in place, e.g. when the base class refreshes a cached entity,
        // so every field including id is overwritten from the row.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOld_upgrade_version(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUpgrade_version(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUpgrade_file_md5(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUpgrade_file_size(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUpgrade_file(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUpgrade_url(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUpgrade_info(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setUpgrade_date(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setManual_version(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setManual_file_md5(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setManual_file(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setManual_url(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Upgrade entity, long rowId) {
        // rowId is the SQLite rowid of the new row, which equals _id because _id is the INTEGER
        // PRIMARY KEY; writing it back lets later update and delete calls find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Upgrade entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(Upgrade entity) {
        // save uses this to choose between update, when the id is set, and insert, when it is
        // null.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class write the generated key back into the entity after
        // insert through updateKeyAfterInsert.
        return true;
    }
    
}
