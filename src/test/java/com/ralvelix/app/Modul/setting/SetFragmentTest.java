/*
 * Robolectric tests of the Set tab, each driven through a fresh SetTab over a temporary card
 * folder. Its connect flag decides whether CameraFixture answers when HomeActivity's connect
 * service runs. The checkbox switches read camera settings when the tab is shown and write a
 * setting only when tapped. Each row starts its own screen while connected; without a camera, the
 * row shows a toast and starts nothing. CameraFixture.unplug runs after every test.
 */
package com.ralvelix.app.Modul.setting;

import static com.ralvelix.app.Modul.setting.SetTab.await;
import static com.ralvelix.app.Modul.setting.SetTab.awaitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.evvalia.ambasdk.AmbaSDK;
import com.ralvelix.app.CameraFixture;
import com.ralvelix.app.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SetFragmentTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final AmbaSDK sdk = AmbaSDK.getInstance();

    /**
     * ROWS and SCREENS are parallel: tapping ROWS[i] must start SCREENS[i]. Both hold six entries,
     * so a new row needs its screen at the same index.
     */
    private static final int[] ROWS = {R.id.ll_video_set, R.id.ll_gsensor, R.id.ll_ssid_psw, R.id.ll_ssid_psw2,
            R.id.ll_hight_set, R.id.ll_verction};
    private static final Class<?>[] SCREENS = {VideoSetActivity.class, GsensorSetActivity.class,
            SsidOrPswSetActivity.class, SsidOrPswSetActivity2.class, HightSetActivity.class, VersionActivity.class};

    @After
    public void tearDown() {
        CameraFixture.unplug();
    }

    @Test
    public void switchesReadOnShowWriteOnToggleAndAreNotWrittenBackOnReshow() throws Exception {
        SetTab app = new SetTab(temp.newFolder("card"), true);
        CheckBox adas = app.tab().findViewById(R.id.ck_adas);
        CheckBox speek = app.tab().findViewById(R.id.ck_speek);
        // ck_speek turning checked marks the end of the read that runs when the tab shows. Only
        // then is the unchecked state of ck_adas meaningful.
        await(speek::isChecked);
        assertEquals(false, adas.isChecked());

        adas.performClick();
        // The write goes through the shared AmbaSDK off the main thread, so the test polls
        // adas_setting instead of asserting at once.
        await(() -> "on".equals(sdk.getSettingItem("adas_setting")));

        ((RadioButton) app.home.findViewById(R.id.rd_help)).setChecked(true);
        app.camera.setting("audio_mic", "off");
        File settings = new File(app.camera.card, "camera.properties");
        // With the file's modified time at zero, any write during the re-show would change it. The
        // assert after the 300 ms sleep checks that unchecking ck_speek from the read wrote
        // nothing back.
        settings.setLastModified(0);
        app.tab();
        await(() -> !speek.isChecked());
        Thread.sleep(300);
        assertEquals(0, settings.lastModified());
    }

    @Test
    public void leavingTheAppWhileTheSwitchesAreReadDoesNotCrash() throws Exception {
        SetTab app = new SetTab(temp.newFolder("card"), true);
        await(((CheckBox) app.tab().findViewById(R.id.ck_speek))::isChecked);
        ((RadioButton) app.home.findViewById(R.id.rd_help)).setChecked(true);
        // The pending transactions are executed before the activity is paused, stopped and
        // destroyed, so the tab is on screen and a read may still be running. The sleep and the
        // final idle run anything the read posts afterwards; the test passes if nothing throws.
        SetTab.idle();
        ((RadioButton) app.home.findViewById(R.id.rd_set)).setChecked(true);
        app.home.getSupportFragmentManager().executePendingTransactions();
        app.controller.pause().stop().destroy();
        Thread.sleep(300);
        SetTab.idle();
    }

    @Test
    public void rowsOpenTheirScreensWhileConnected() throws Exception {
        SetTab app = new SetTab(temp.newFolder("card"), true);
        for (int i = 0; i < ROWS.length; i++) {
            app.tab().findViewById(ROWS[i]).performClick();
            // getNextStartedActivity takes the intent out of the queue, so each loop pass sees
            // only the start caused by its own click.
            assertEquals(SCREENS[i].getName(), shadowOf(app.home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void withoutCameraRowsAndSwitchesAskToConnect() throws Exception {
        SetTab app = new SetTab(temp.newFolder("card"), false);
        for (int row : ROWS) {
            // Resetting toasts makes the asserted text come from this row's click, not from the
            // previous row.
            ShadowToast.reset();
            app.tab().findViewById(row).performClick();
            assertEquals("请连接设备", SetTab.toast());
            // A null intent means the click started no screen.
            assertNull(shadowOf(app.home).getNextStartedActivity());
        }
    }

    @Test
    public void switchAsksToConnectWhenTheCameraStoppedAfterTheRead() throws Exception {
        SetTab app = new SetTab(temp.newFolder("card"), true);
        View tab = app.tab();
        await(((CheckBox) tab.findViewById(R.id.ck_speek))::isChecked);
        // The session stops after the switch was read, so the tap must show the toast rather than
        // write. Restarting the session and reading audio_mic back as on proves nothing was
        // written.
        sdk.stop();
        tab.findViewById(R.id.ck_speek).performClick();
        awaitToast("请连接设备");
        sdk.startWithIp("camera", "phone");
        assertEquals("on", sdk.getSettingItem("audio_mic"));
    }
}
