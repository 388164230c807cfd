/*
 * Tests the data layer: VideoFileStore queries and deletes, UpgradeDao2 saving and reading back,
 * and DatabaseHelper migrating a schema version 3 database with its rows. Store entries are keyed
 * by file time, so loadById takes the time value. setUp empties the store before each test.
 */
package com.ralvelix.app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;


import com.ralvelix.app.dao.AppDaoMaster;
import com.ralvelix.app.dao.AppDaoSession;
import com.ralvelix.app.entity.Upgrade;
import com.ralvelix.app.entity.VideoAmbaFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private VideoFileStore store;

    @Before
    public void setUp() {
        store = new VideoFileStore(context);
        store.deleteAll();
    }

    /**
     * The path is built from the name, so distinct names also keep FILE_PATH distinct. The time
     * doubles as the id.
     */
    private static VideoAmbaFile file(long time, String name, int type, boolean downloaded) {
        VideoAmbaFile file = new VideoAmbaFile();
        file.setFileTime(time);
        file.setFileName(name);
        file.setFilePath("/tmp/SD0/DCIM/" + name);
        file.setFileType(type);
        file.setDownload(downloaded);
        return file;
    }

    @Test
    public void storeQueriesPhotosAndDownloadsNewestFirstAndDeletes() {
        assertTrue(store.insert(file(100, "old.jpg", 2, false)));
        store.insertAll(java.util.Arrays.asList(file(300, "new.mp4", 0, true), file(200, "remote.mp4", 0, false),
                file(250, "mid.jpg", 2, false)));

        // Of the four rows, remote.mp4 (type 0, not downloaded) is left out. The rest come newest
        // first: 300, 250, then 100.
        List<VideoAmbaFile> files = store.queryFiles();
        assertEquals(3, files.size());
        assertEquals("new.mp4", files.get(0).getFileName());
        assertEquals("mid.jpg", files.get(1).getFileName());
        assertEquals("old.jpg", files.get(2).getFileName());
        // remote.mp4 is stored even though queryFiles skips it, so loadById by its time 200 still
        // finds it.
        assertEquals("remote.mp4", store.loadById(200L).getFileName());

        assertTrue(store.delete(files.get(1)));
        assertEquals(2, store.queryFiles().size());
        assertTrue(store.deleteAll());
        assertTrue(store.queryFiles().isEmpty());
        // After deleteAll, loading a former id returns null instead of throwing.
        assertNull(store.loadById(300L));
    }

    @Test
    public void upgradeRecordIsSavedAndReadBack() {
        UpgradeDao2 dao = new UpgradeDao2(context);
        Upgrade upgrade = new Upgrade();
        upgrade.setId(1L);
        upgrade.setUpgrade_version("V2.0");
        upgrade.setManual_url("manual.pdf");
        assertTrue(dao.saveUpgrade(upgrade));

        // Closing the dao and reading through a new instance shows the record came from the
        // database, not from the first object.
        dao.close();
        Upgrade read = new UpgradeDao2(context).getUpgrade();
        assertEquals("V2.0", read.getUpgrade_version());
        assertEquals("manual.pdf", read.getManual_url());
    }

    @Test
    public void olderSchemaIsMigratedWithItsRows() {
        // Schema version 3 had no SHOW and DOWNLOAD columns and a table that is gone now.
        SQLiteDatabase old = context.openOrCreateDatabase("old_db", 0, null);
        // The old table has an OBSOLETE column and lacks the SHOW and DOWNLOAD columns. The
        // UPGRADE table lacks MANUAL_URL.
        old.execSQL("CREATE TABLE \"VIDEO_AMBA_FILE\" (\"_id\" INTEGER PRIMARY KEY UNIQUE, "
                + "\"FILE_NAME\" TEXT, \"FILE_PATH\" TEXT NOT NULL UNIQUE, \"FILE_SIZE\" INTEGER NOT NULL, "
                + "\"FILE_TYPE\" INTEGER NOT NULL, \"OBSOLETE\" TEXT)");
        old.execSQL("INSERT INTO VIDEO_AMBA_FILE VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{500L, "a.jpg", "/tmp/SD0/a.jpg", 42L, 2, "x"});
        old.execSQL("CREATE TABLE \"UPGRADE\" (\"_id\" INTEGER PRIMARY KEY, \"UPGRADE_VERSION\" TEXT)");
        old.execSQL("INSERT INTO UPGRADE VALUES (1, 'V1.0')");
        old.setVersion(3);
        old.close();

        // Opening through DatabaseHelper with the version set to 3 runs the upgrade. Row 500 keeps
        // its name, size and type, the new MANUAL_URL column reads null and the version ends at
        // AppDaoMaster.SCHEMA_VERSION.
        DatabaseHelper helper = new DatabaseHelper(context, "old_db", null);
        AppDaoSession session = new AppDaoMaster(helper.getWritableDatabase()).newSession();

        VideoAmbaFile kept = session.getVideoAmbaFileDao().load(500L);
        assertEquals("a.jpg", kept.getFileName());
        assertEquals(42L, kept.getFileSize());
        assertEquals(2, kept.getFileType());
        assertEquals("V1.0", session.getUpgradeDao().load(1L).getUpgrade_version());
        assertNull(session.getUpgradeDao().load(1L).getManual_url());
        assertEquals(AppDaoMaster.SCHEMA_VERSION, helper.getWritableDatabase().getVersion());
        helper.close();
    }
}
