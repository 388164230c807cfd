/*
 * Tests of the video settings screen, whose two segment controls show resolution and split time
 * read from the camera and write the tapped segment. It also covers the failure toast when the
 * camera is gone.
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
public class VideoSetActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final AmbaSDK sdk = AmbaSDK.getInstance();

    @After
    public void tearDown() {
        CameraFixture.unplug();
    }

    @Test
    public void showsTheCameraValuesAndWritesTheTappedOnes() throws Exception {
        SetTab app = new SetTab(temp.newFolder("card"), true);
        app.camera.setting("video_resolution", "1280x720 30P 16:9");
        app.camera.setting("video_split", "3minute");
        VideoSetActivity screen = app.open(R.id.ll_video_set, VideoSetActivity.class);
        ViewGroup resolution = screen.findViewById(R.id.resolution_segment_control);
        ViewGroup time = screen.findViewById(R.id.time_segment_control);
        // 1280x720 30P 16:9 selects resolution segment 1, and 3minute selects time segment 2, so
        // segment indices map to fixed camera values.
        await(() -> resolution.getChildAt(1).isSelected() && time.getChildAt(2).isSelected());

        // Resolution segment 0 writes 1920x1080 30P 16:9, and time segment 1 writes 2minute. The
        // success toast is awaited so the first write has finished before the second tap.
        resolution.getChildAt(0).performClick();
        awaitToast("设置成功");
        time.getChildAt(1).performClick();
        await(() -> "2minute".equals(sdk.getSettingItem("video_split")));
        await(() -> "1920x1080 30P 16:9".equals(sdk.getSettingItem("video_resolution")));
    }

    @Test
    public void reportsFailureWhenTheCameraIsGone() throws Exception {
        SetTab app = new SetTab(temp.newFolder("card"), true);
        VideoSetActivity screen = app.open(R.id.ll_video_set, VideoSetActivity.class);
        // Unplugging after the screen has read its values makes the next write fail. Tapping any
        // segment should then show the failure toast.
        CameraFixture.unplug();
        ((ViewGroup) screen.findViewById(R.id.resolution_segment_control)).getChildAt(1).performClick();
        awaitToast("设置失败");
    }
}
