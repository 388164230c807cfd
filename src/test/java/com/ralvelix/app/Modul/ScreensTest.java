/*
 * A smoke test that opens each screen and each home tab in turn and checks that the views each one
 * needs are in its layout. The open helper builds an activity through setup, idles the main looper
 * and asserts that every listed id is found. The tab helper checks a home radio button and
 * searches the shown fragment's view. A failing check names the screen or fragment together with
 * the id's resource entry name, so the message points at the missing view. Screens that show a
 * stored file are first given a record in VideoFileStore and a matching image in the download
 * folder.
 */
package com.ralvelix.app.Modul;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.RadioButton;

import com.ralvelix.app.CameraFixture;
import com.ralvelix.app.Modul.file.FileFragment;
import com.ralvelix.app.Modul.help.HelpFragment;
import com.ralvelix.app.Modul.help.UserAgreementActivity;
import com.ralvelix.app.Modul.help.UserAgreementActivity2;
import com.ralvelix.app.Modul.home.HomeFragment;
import com.ralvelix.app.Modul.local.FullScreenActivity;
import com.ralvelix.app.Modul.local.LocalShowPictureActivity;
import com.ralvelix.app.Modul.local.LocalVideoActivity;
import com.ralvelix.app.Modul.setting.FirmwareActivity;
import com.ralvelix.app.Modul.setting.GsensorSetActivity;
import com.ralvelix.app.Modul.setting.HightSetActivity;
import com.ralvelix.app.Modul.setting.PdfDocActivity;
import com.ralvelix.app.Modul.setting.SetFragment;
import com.ralvelix.app.Modul.setting.SsidOrPswSetActivity;
import com.ralvelix.app.Modul.setting.SsidOrPswSetActivity2;
import com.ralvelix.app.Modul.setting.VersionActivity;
import com.ralvelix.app.Modul.setting.VideoSetActivity;
import com.ralvelix.app.R;
import com.ralvelix.app.SplashActivity;
import com.ralvelix.app.database.VideoFileStore;
import com.ralvelix.app.entity.VideoAmbaFile;
import com.ralvelix.app.util.FileUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Clears the camera property that CameraFixture set, so later tests start with no camera.
        CameraFixture.unplug();
    }

    /**
     * Ids are checked only after idling, so views added by posted work also count.
     */
    private static Activity open(Class<? extends Activity> screen, Intent intent, int... ids) {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : ids) {
            assertNotNull(screen.getSimpleName() + " " + activity.getResources().getResourceEntryName(id),
                    activity.findViewById(id));
        }
        return activity;
    }

    /**
     * If more than one fragment of the type is visible, the last one found is the one checked.
     */
    private static void tab(Activity home, int button, Class<? extends Fragment> type, int... ids) {
        ((RadioButton) home.findViewById(button)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = null;
        for (Fragment fragment : ((android.support.v4.app.FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && !fragment.isHidden()) {
                shown = fragment;
            }
        }
        assertNotNull(type.getSimpleName(), shown);
        for (int id : ids) {
            assertNotNull(type.getSimpleName() + " " + home.getResources().getResourceEntryName(id),
                    shown.getView().findViewById(id));
        }
    }

    @Test
    public void everyScreenOpensWithItsViews() throws Exception {
        new CameraFixture(temp.newFolder("card"));
        Intent none = new Intent();
        // The splash only has to open; no ids are checked.
        open(SplashActivity.class, none);

        Activity home = open(HomeActivity.class, none, R.id.radio_group, R.id.fragment_container);
        tab(home, R.id.rd_home, HomeFragment.class, R.id.mVideoView, R.id.rl_status, R.id.iv_zz, R.id.bt_camera, R.id.ll_def);
        tab(home, R.id.rd_file, FileFragment.class, R.id.rb_Video, R.id.rb_Album, R.id.file_content, R.id.mRecyclerView);
        tab(home, R.id.rd_help, HelpFragment.class, R.id.ll_help_doc, R.id.ll_cache_clear, R.id.ll_gjsj, R.id.User_Agreement);
        tab(home, R.id.rd_set, SetFragment.class, R.id.ll_video_set, R.id.ll_gsensor, R.id.ll_ssid_psw, R.id.ll_hight_set, R.id.ck_adas);

        open(VideoSetActivity.class, none, R.id.resolution_segment_control, R.id.time_segment_control);
        open(GsensorSetActivity.class, none, R.id.collision_segment_control, R.id.Parking_segment_control);
        open(SsidOrPswSetActivity.class, none, R.id.tv_ssid, R.id.tv_psw, R.id.tv_save);
        open(SsidOrPswSetActivity2.class, none, R.id.tv_ssid, R.id.tv_psw, R.id.tv_save);
        open(HightSetActivity.class, none, R.id.tv_gsh, R.id.tv_defaut);
        open(VersionActivity.class, none, R.id.tv_yj, R.id.tv_rq, R.id.tv_rj, R.id.tv_appVersion);
        open(FirmwareActivity.class, none, R.id.tv_sj, R.id.tv_gjbb, R.id.tv_tip);
        open(PdfDocActivity.class, none, R.id.pdfView);
        open(UserAgreementActivity.class, none, R.id.pdfView, R.id.YES, R.id.NO);
        open(UserAgreementActivity2.class, none, R.id.pdfView, R.id.YES2, R.id.NO2);

        // The record's time and name match the image written below, whose file name takes the form
        // time_name, here 1700000000_IMG0001.jpg.
        VideoAmbaFile file = new VideoAmbaFile();
        file.setFileTime(1_700_000_000L);
        file.setFileName("IMG0001.jpg");
        file.setFilePath("/tmp/SD0/DCIM/IMG0001.jpg");
        new VideoFileStore(RuntimeEnvironment.getApplication()).insert(file);
        // A blank 64×36 JPEG written with ImageIO, so the picture screen has a real file to load.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 36, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg",
                new java.io.File(FileUtils.getDownloadDir(RuntimeEnvironment.getApplication()), "1700000000_IMG0001.jpg"));
        open(LocalShowPictureActivity.class, new Intent().putExtra("file", file), R.id.iv);
        open(LocalVideoActivity.class, new Intent().putExtra("file", file), R.id.videoPlayerView, R.id.tv_title);
        // FullScreenActivity is opened from a stream path and a live flag instead of a stored
        // file.
        open(FullScreenActivity.class, new Intent().putExtra("path", "rtsp://192.168.40.1/live").putExtra("live", true),
                R.id.mVideoView, R.id.mSeekBar, R.id.iv_full);
    }
}
