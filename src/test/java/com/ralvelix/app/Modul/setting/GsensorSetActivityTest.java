/*
 * Tests the G-sensor settings screen, opened through the settings-tab helper SetTab. Each setting
 * is a segment control whose children 0, 1 and 2 stand for low, medium and high. Values read from
 * the camera select a segment, and a tap writes the value back; with the camera gone, each tap
 * shows a failure toast instead.
 */
package com.ralvelix.app.Modul.setting;

import static com.ralvelix.app.Modul.setting.SetTab.await;
import static com.ralvelix.app.Modul.setting.SetTab.awaitToast;

import android.view.ViewGroup;

import com.evvalia.ambasdk.AmbaSDK;
import com.ralvelix.app.CameraFixture;
import com.ralvelix.app.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GsensorSetActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final AmbaSDK sdk = AmbaSDK.getInstance();

    @After
    public void tearDown() {
        CameraFixture.unplug();
    }

    @Test
    public void showsBothSensitivitiesAndWritesTheTappedOnes() throws Exception {
        SetTab app = new SetTab(temp.newFolder("card"), true);
        app.camera.setting("gsensor_setting", "high");
        app.camera.setting("Parking_mode", "medium");
        GsensorSetActivity screen = app.open(R.id.ll_gsensor, GsensorSetActivity.class);
        ViewGroup collision = screen.findViewById(R.id.collision_segment_control);
        ViewGroup parking = screen.findViewById(R.id.Parking_segment_control);
        // "high" selects child 2 and "medium" selects child 1, matching the writes below, where
        // child 0 writes "low" and child 2 writes "high".
        await(() -> collision.getChildAt(2).isSelected() && parking.getChildAt(1).isSelected());

        collision.getChildAt(0).performClick();
        await(() -> "low".equals(sdk.getSettingItem("gsensor_setting")));
        parking.getChildAt(2).performClick();
        await(() -> "high".equals(sdk.getSettingItem("Parking_mode")));
    }

    @Test
    public void reportsFailureWhenTheCameraIsGone() throws Exception {
        SetTab app = new SetTab(temp.newFolder("card"), true);
        GsensorSetActivity screen = app.open(R.id.ll_gsensor, GsensorSetActivity.class);
        // Unplugged only after the screen has opened, so it is the writes that fail, not the
        // initial read.
        CameraFixture.unplug();
        ((ViewGroup) screen.findViewById(R.id.collision_segment_control)).getChildAt(1).performClick();
        awaitToast("设置碰撞灵敏度失败");
        ((ViewGroup) screen.findViewById(R.id.Parking_segment_control)).getChildAt(1).performClick();
        awaitToast("设置泊车灵敏度失败");
    }
}
