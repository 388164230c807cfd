/*
 * Tests the advanced settings screen, opened through the settings-tab helper SetTab. Formatting,
 * once confirmed, empties the card's DCIM folder and the local file store. Factory reset, once
 * confirmed, restores the camera's default settings, sets a preference flag, closes the screen and
 * returns home to its first tab. With the card missing or the camera unplugged, each action
 * reports its own failure toast.
 */
package com.ralvelix.app.Modul.setting;

import static com.ralvelix.app.Modul.setting.SetTab.await;
import static com.ralvelix.app.Modul.setting.SetTab.awaitToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import com.evvalia.ambasdk.AmbaSDK;
import com.ralvelix.app.CameraFixture;
import com.ralvelix.app.R;
import com.ralvelix.app.database.VideoFileStore;
import com.ralvelix.app.entity.VideoAmbaFile;
import com.ralvelix.app.util.PreferenceHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HightSetActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final AmbaSDK sdk = AmbaSDK.getInstance();

    @After
    public void tearDown() {
        CameraFixture.unplug();
    }

    @Test
    public void formatEmptiesTheCardAndTheStore() throws Exception {
        SetTab app = new SetTab(temp.newFolder("card"), true);
        // Puts one photo on the card to match the store row below.
        app.camera.bytes("DCIM/IMG0001.jpg", 100, 1_700_000_000L);
        VideoAmbaFile file = new VideoAmbaFile();
        // The file time also serves as the row's key, since the row is looked up by that same
        // value after formatting.
        file.setFileTime(1_700_000_000L);
        file.setFileName("IMG0001.jpg");
        file.setFilePath("/tmp/SD0/DCIM/IMG0001.jpg");
        VideoFileStore store = new VideoFileStore(app.home);
        store.insert(file);
        HightSetActivity screen = app.open(R.id.ll_hight_set, HightSetActivity.class);

        screen.findViewById(R.id.tv_gsh).performClick();
        // Accepts the confirmation dialog that the format button opens.
        SetTab.confirm();
        awaitToast("格式化成功");
        assertArrayEquals(new String[0], new File(app.camera.card, "DCIM").list());
        assertNull(store.loadById(1_700_000_000L));
    }

    @Test
    public void factoryResetRestoresTheDefaultsAndHomeReturnsToItsFirstTab() throws Exception {
        SetTab app = new SetTab(temp.newFolder("card"), true);
        app.camera.setting("video_split", "3minute");
        HightSetActivity screen = app.open(R.id.ll_hight_set, HightSetActivity.class);

        screen.findViewById(R.id.tv_defaut).performClick();
        SetTab.confirm();
        await(screen::isFinishing);
        // The reset turns the 3-minute split back to "1minute".
        assertEquals("1minute", sdk.getSettingItem("video_split"));
        assertEquals(true, PreferenceHelper.get(screen, "def_set", false));
        assertTrue(((RadioButton) app.home.findViewById(R.id.rd_home)).isChecked());
    }

    @Test
    public void failuresAreReported() throws Exception {
        SetTab app = new SetTab(temp.newFolder("card"), true);
        HightSetActivity screen = app.open(R.id.ll_hight_set, HightSetActivity.class);
        // The card goes missing first, while the camera is still plugged in, so formatting fails.
        // The camera is then unplugged so that the reset fails too.
        System.setProperty("camera.card", temp.getRoot() + "/missing");
        screen.findViewById(R.id.tv_gsh).performClick();
        SetTab.confirm();
        awaitToast("格式化失败");
        CameraFixture.unplug();
        screen.findViewById(R.id.tv_defaut).performClick();
        SetTab.confirm();
        awaitToast("出厂设置失败");
    }
}
