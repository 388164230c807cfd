/*
 * Tests of the first SSID/password screen, which edits camera_ssid and camera_password. The name
 * field shows the camera name with a fixed prefix removed, and saving writes the prefix back.
 * After confirming, the tests expect a format-code event and later a file-list event. Events
 * collects posted events and is closed in tearDown. The static save helper is shared with
 * SsidOrPswSetActivity2Test.
 */
package com.ralvelix.app.Modul.setting;

import static com.ralvelix.app.Modul.setting.SetTab.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import com.evvalia.ambasdk.AmbaSDK;
import com.ralvelix.app.CameraFixture;
import com.ralvelix.app.Events;
import com.ralvelix.app.R;
import com.ralvelix.app.config.AppConfig;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SsidOrPswSetActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final AmbaSDK sdk = AmbaSDK.getInstance();
    private final Events events = new Events();

    @After
    public void tearDown() {
        events.close();
        CameraFixture.unplug();
    }

    private SsidOrPswSetActivity open(SetTab app) throws Exception {
        SsidOrPswSetActivity screen = app.open(R.id.ll_ssid_psw, SsidOrPswSetActivity.class);
        // The tests expect 12345678 as the camera's starting password. Seeing it in the field
        // marks the end of the screen's read.
        await(() -> "12345678".contentEquals(((EditText) screen.findViewById(R.id.tv_psw)).getText()));
        return screen;
    }

    /** Fills the fields, taps Save and returns the toast it shows. */
    static String save(Activity screen, String ssid, String psw) {
        ((EditText) screen.findViewById(R.id.tv_ssid)).setText(ssid);
        ((EditText) screen.findViewById(R.id.tv_psw)).setText(psw);
        // SetTab.toast idles the main looper and returns the latest toast text. A tap that shows
        // no toast would return the previous one, so callers assert texts that differ from call to
        // call.
        screen.findViewById(R.id.tv_save).performClick();
        return SetTab.toast();
    }

    @Test
    public void writesNameWithPrefixAndPasswordThenHomeReturnsToItsFirstTab() throws Exception {
        SetTab app = new SetTab(temp.newFolder("card"), true);
        SsidOrPswSetActivity screen = open(app);
        // The field shows 0001, yet saving Car7 stores Demo_DVR_II_Car7. The screen removes the
        // Demo_DVR_II_ prefix when reading and adds it when writing.
        assertEquals("0001", ((EditText) screen.findViewById(R.id.tv_ssid)).getText().toString());

        save(screen, "Car7", "87654321");
        SetTab.confirm();
        await(screen::isFinishing);
        assertEquals("Demo_DVR_II_Car7", sdk.getSettingItem("camera_ssid"));
        assertEquals("87654321", sdk.getSettingItem("camera_password"));
        // The format-code event carries 0, and HomeActivity returns to its rd_home tab.
        assertEquals(0, events.next(AppConfig.INSTANCE.getFormatCode()).getData());
        assertTrue(((RadioButton) app.home.findViewById(R.id.rd_home)).isChecked());
        // The main looper clock moves 500 ms forward so delayed main-thread work runs before the
        // file-list event is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        events.next(AppConfig.INSTANCE.getFileListCode());
    }

    @Test
    public void saveChecksEachRuleBeforeAsking() throws Exception {
        SsidOrPswSetActivity screen = open(new SetTab(temp.newFolder("card"), true));
        // The cases are an unchanged pair, an empty SSID and an empty password. Then come a
        // password with letters and 1234567, which is all digits but only 7 long against the 8 to
        // 16 named in the toast.
        assertEquals("设置一样，无需修改", save(screen, "0001", "12345678"));
        assertEquals("请输入SSID", save(screen, "", "12345678"));
        assertEquals("请输入密码", save(screen, "Car7", ""));
        assertEquals("密码只能是数字", save(screen, "Car7", "abcd5678"));
        assertEquals("密码只能是数字8~16位密码", save(screen, "Car7", "1234567"));
    }

    @Test
    public void nameShorterThanThePrefixDoesNotStopTheScreen() throws Exception {
        SetTab app = new SetTab(temp.newFolder("card"), true);
        // DVR has 3 characters against the 12 of the Demo_DVR_II_ prefix. The screen must show an
        // empty name instead of failing.
        app.camera.setting("camera_ssid", "DVR");
        SsidOrPswSetActivity screen = open(app);
        assertEquals("", ((EditText) screen.findViewById(R.id.tv_ssid)).getText().toString());
    }
}
