/*
 * Robolectric tests of the home fragment's live view, status panel, speedometer, photo button,
 * full-screen mode and fault screen, run against a camera fixture behind the shared SDK. setUp
 * pauses the choreographer, builds HomeActivity and takes its first fragment. connect() runs the
 * device service that the activity asked to start, surface() gives the video view its texture, and
 * live() does both and then waits until the stream is open and the panel is filled. The player's
 * state is read from "Player" log lines. Time moves in two ways: until() sleeps on the real clock,
 * and idle() moves the looper clock, so both background threads and delayed posts make progress.
 */
package com.ralvelix.app.Modul.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvalia.ambasdk.AmbaSDK;
import com.evvalia.player.view.VideoView;
import com.ralvelix.app.CameraFixture;
import com.ralvelix.app.Events;
import com.ralvelix.app.Modul.HomeActivity;
import com.ralvelix.app.R;
import com.ralvelix.app.config.AppConfig;
import com.ralvelix.app.event.BusEvent;
import com.ralvelix.app.service.DeviceInitService;
import com.ralvelix.app.service.NetUidvrService;
import com.ralvelix.app.util.LogUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * The exact messages the player logs under the "Player" tag when it opens or closes the live
     * stream; the tests compare the latest one to tell the current state.
     */
    private static final String OPEN = "open rtsp://192.168.40.1/live";
    private static final String CLOSED = "closed rtsp://192.168.40.1/live";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final AmbaSDK sdk = AmbaSDK.getInstance();
    private CameraFixture camera;
    private HomeActivity home;
    private HomeFragment fragment;
    private View view;

    @Before
    public void setUp() throws Exception {
        // The live indicator blinks forever: frames are drawn only as the tests move the clock.
        ShadowChoreographer.setPaused(true);
        camera = new CameraFixture(temp.newFolder("card"));
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        // The home tab's fragment is the first one the activity's fragment manager holds once it
        // has been set up.
        fragment = (HomeFragment) home.getSupportFragmentManager().getFragments().get(0);
        view = fragment.getView();
    }

    @After
    public void tearDown() {
        // commitNow removes the fragment at once, so its teardown runs before the fixture is
        // unplugged.
        home.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        CameraFixture.unplug();
    }

    /** Runs the main looper over 50 ms of its clock. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Polls up to 400 times, 20 ms apart (about 8 s of real time). Each round also moves the
     * looper clock 50 ms, so a full wait covers 20 s of looper time and a 5 s loop fires every 100
     * rounds.
     */
    private static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.call());
    }

    /** Runs the service HomeActivity started: it connects and posts the settings event. */
    private void connect() throws Exception {
        // getNextStartedService takes the intent off the queue, so connect() works only once per
        // activity.
        Intent start = shadowOf(home).getNextStartedService();
        try (Events events = new Events()) {
            org.robolectric.android.controller.ServiceController<DeviceInitService> service =
                    Robolectric.buildService(DeviceInitService.class, start).create().startCommand(0, 1);
            // Waits for the next bus event with the settings code before the service is destroyed,
            // so the fragment has its settings by then.
            events.next(AppConfig.INSTANCE.getSettingsCode());
            service.destroy();
        }
        idle();
    }

    /** What the renderer does once the view is drawn: hands the video view its surface. */
    private SurfaceTexture surface() {
        VideoView video = view.findViewById(R.id.mVideoView);
        SurfaceTexture texture = new SurfaceTexture(0);
        video.setSurfaceTexture(texture);
        // Reports the texture as ready at 360×216, as the renderer would once the view is drawn.
        video.onSurfaceTextureAvailable(texture, 360, 216);
        return texture;
    }

    /** Connected with the live view open and the panel filled. */
    private void live() throws Exception {
        surface();
        connect();
        // Waits for both the open stream and a panel text starting with "REC", which shows that
        // the settings have been applied to the panel.
        until(() -> player().contains(OPEN) && text(R.id.tv_rec).startsWith("REC"));
    }

    private static List<String> player() {
        List<String> messages = new ArrayList<>();
        // Messages come back in the order they were logged, so the last one is the latest player
        // state.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Player")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static String last(List<String> list) {
        // Returns null for an empty log, which never equals OPEN or CLOSED, so a wait keeps going.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return view.findViewById(id).getVisibility();
    }

    private int image(int id) {
        // The resource id the drawable was made from, compared with the expected mipmap ids.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private float needle() {
        Animation rotation = view.findViewById(R.id.iv_zz).getAnimation();
        // Reads the end angle of the animation on the needle view; with no animation it returns
        // NaN, which equals nothing, so a wait on the needle keeps polling.
        return rotation == null ? Float.NaN : (Float) ReflectionHelpers.getField(rotation, "mToDegrees");
    }

    private void tab(int id) {
        home.findViewById(id).performClick();
        idle();
    }

    private ServiceController<NetUidvrService> heartbeat() {
        // Created but never started; each caller destroys it in a finally block so it cannot run
        // into the next test.
        return Robolectric.buildService(NetUidvrService.class).create();
    }

    @Test
    public void liveViewOpensOnConnectClosesWhenHiddenAndReopensWhenShown() throws Exception {
        live();
        tab(R.id.rd_file);
        // Leaving the home tab should close the stream, and returning to it should open it again.
        until(() -> CLOSED.equals(last(player())));
        tab(R.id.rd_home);
        until(() -> OPEN.equals(last(player())));
    }

    @Test
    public void liveViewOpensWhenTheSurfaceComesAfterTheCameraAndClosesWhenItGoes() throws Exception {
        // Here the camera connects first and the surface arrives afterwards; destroying the
        // surface should then close the stream.
        connect();
        SurfaceTexture texture = surface();
        until(() -> OPEN.equals(last(player())));
        ((VideoView) view.findViewById(R.id.mVideoView)).onSurfaceTextureDestroyed(texture);
        until(() -> CLOSED.equals(last(player())));
    }

    @Test
    public void statusLoopShowsTheCameraEvery5sAndStartsRecordingAgain() throws Exception {
        live();
        camera.setting("audio_mic", "off");
        camera.setting("camera_eventstatus", "level1");
        sdk.stopDeviceRecord();
        // Stopping the recording and turning the mic off should be reflected within the 5 s loop.
        // Status 3 is what the fragment is expected to leave the SDK in, meaning it has asked the
        // camera to record again.
        until(() -> sdk.getDeviceStatus() == 3 && image(R.id.iv_mic) == R.mipmap.status_mic_off);
        assertEquals(R.mipmap.status_bar_sd_on, image(R.id.iv_sd_status));
        assertEquals(View.VISIBLE, shown(R.id.video_event));
        assertEquals(View.VISIBLE, shown(R.id.mCurrentTextView));
    }

    @Test
    public void statusLoopShowsACardGoneAndStopsWithThePlayer() throws Exception {
        live();
        // Points the card at a missing folder, so the next status round should show the card-off
        // icon and hide the recording clock.
        System.setProperty("camera.card", temp.getRoot() + "/missing");
        until(() -> image(R.id.iv_sd_status) == R.mipmap.status_sd_off);
        assertEquals(View.GONE, shown(R.id.mCurrentTextView));

        // Restores a card on the same folder, then drops the surface. If the loop had kept
        // running, 11 s of looper time (two 5 s rounds) would have brought the card icon back, so
        // the icon must stay off.
        new CameraFixture(camera.card);
        VideoView video = view.findViewById(R.id.mVideoView);
        video.onSurfaceTextureDestroyed(video.getSurfaceTexture());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(R.mipmap.status_sd_off, image(R.id.iv_sd_status));
    }

    @Test
    public void statusLoopAsksTheCameraOffTheMainThread() throws Exception {
        // Each log line is stamped with the name of the thread that wrote it.
        ShadowLog.setTimeSupplier(() -> Thread.currentThread().getName());
        LogUtils.setEnabled(true);
        live();
        List<String> threads = new ArrayList<>();
        until(() -> {
            // Each matching HomeFragment line carries its writer's thread name in timeString,
            // because of the time supplier set above.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HomeFragment")) {
                if (item.msg.startsWith("5秒设备")) {
                    threads.add(item.timeString);
                }
            }
            return !threads.isEmpty();
        });
        // None of the status rounds may have run on the main looper's thread.
        assertFalse(threads.contains(Looper.getMainLooper().getThread().getName()));
    }

    @Test
    public void panelShowsRecordLengthResolutionDateTimeAndACountingClock() throws Exception {
        // A 2-minute split and 720p at 30 fps should show as "REC\n2min" and "720P\n30FPS".
        camera.setting("video_split", "2minute");
        camera.setting("video_resolution", "1280x720 30P 16:9");
        live();
        assertEquals("REC\n2min", text(R.id.tv_rec));
        assertEquals("720P\n30FPS", text(R.id.tv_resolution));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(R.id.tv_nian));
        assertTrue(text(R.id.tv_time).matches("\\d\\d:\\d\\d"));
        until(() -> text(R.id.mCurrentTextView).matches("\\d\\d:\\d\\d"));
        String before = text(R.id.mCurrentTextView);
        // The clock text is fixed-width mm:ss with zero padding, so plain string order follows
        // time, for example "00:05" > "00:04".
        until(() -> text(R.id.mCurrentTextView).compareTo(before) > 0);
    }

    private static long panelReads() {
        // Counts panel-read log lines under every tag, so reads from any thread are seen.
        return ShadowLog.getLogs().stream().filter(item -> item.msg.startsWith("获取录像时间111")).count();
    }

    @Test
    public void homeGoneWhileThePanelIsReadLeavesTheAppRunning() throws Exception {
        LogUtils.setEnabled(true);
        connect();
        until(() -> panelReads() > 0);
        long before = panelReads();
        // Delivers the settings event with false and then removes the fragment. Panel reads that
        // keep appearing afterwards show that the app is still running.
        fragment.onEvent(new BusEvent<>(AppConfig.INSTANCE.getSettingsCode(), false));
        home.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        until(() -> panelReads() > before);
    }

    @Test
    public void speedometerShowsPositionSpeedAndTurnsTheNeedle() throws Exception {
        camera.setting("latitude", "31.23");
        camera.setting("longitude", "121.47");
        camera.setting("speed", "130");
        live();
        // A speed of 130 is expected to turn the needle to 40°, and a speed of 0 to −120°. The
        // speed text shows the value as a float, for example "130.0".
        until(() -> needle() == 40f);
        assertEquals("E:121.47", text(R.id.tv_gps_e));
        assertEquals("N:31.23", text(R.id.tv_gps_n));
        assertEquals("130.0", text(R.id.test_speed));
        camera.setting("speed", "0");
        until(() -> needle() == -120f && "0.0".equals(text(R.id.test_speed)));
    }

    @Test
    public void photoButtonTakesAPictureAndShowsTheWaitDialog() throws Exception {
        live();
        view.findViewById(R.id.bt_camera).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("拍照成功!", ((TextView) dialog.findViewById(R.id.tv_item)).getText().toString());
        // Exactly one file is expected in the card's DCIM folder after one photo.
        assertEquals(1, new File(camera.card, "DCIM").list().length);
        // The wait dialog closes by itself within 2 s of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void photoWithoutCardShowsTheFailure() throws Exception {
        // With the card missing from the start, the photo should fail.
        System.setProperty("camera.card", temp.getRoot() + "/missing");
        connect();
        view.findViewById(R.id.bt_camera).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("拍照失败!", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_item)).getText().toString());
    }

    @Test
    public void fullScreenEnlargesTheVideoHidesThePanelsAndReturns() throws Exception {
        live();
        View video = view.findViewById(R.id.video_main);
        try (Events events = new Events()) {
            view.findViewById(R.id.iv_full).performClick();
            // The preview event carries true when entering full screen and false when leaving it.
            assertEquals(true, events.next(AppConfig.INSTANCE.getPreviewCode()).getData());
            idle();
            assertEquals(view.findViewById(R.id.ll_content).getHeight(), video.getHeight());
            assertEquals(View.GONE, shown(R.id.fl_title));
            assertEquals(View.GONE, shown(R.id.rl_status));
            assertEquals(View.GONE, shown(R.id.sl_speed));
            assertEquals(View.VISIBLE, shown(R.id.bt_camera_full));

            view.findViewById(R.id.iv_full).performClick();
            assertEquals(false, events.next(AppConfig.INSTANCE.getPreviewCode()).getData());
            idle();
            // Back from full screen, the video is 216 dp tall in pixels, for example 216 at
            // density 1 or 648 at density 3.
            assertEquals(Math.round(216 * view.getResources().getDisplayMetrics().density), video.getHeight());
            assertEquals(View.VISIBLE, shown(R.id.fl_title));
            assertEquals(View.VISIBLE, shown(R.id.rl_status));
            assertEquals(View.VISIBLE, shown(R.id.sl_speed));
            assertEquals(View.GONE, shown(R.id.bt_camera_full));
        }
    }

    @Test
    public void clockDriftAsksAndConfirmingSetsTheCameraClock() throws Exception {
        // Moves the camera clock 90 s away from the phone's clock, so the heartbeat service should
        // detect the drift and ask.
        camera.setting("camera_clock_offset", "-90");
        live();
        ServiceController<NetUidvrService> service = heartbeat();
        try {
            until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
            until(() -> "设备时间修改成功".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            service.destroy();
        }
        Date clock = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sdk.getSettingItem("camera_clock"));
        // After confirming, the camera clock must be within 5 s of the phone's clock.
        assertTrue(Math.abs(clock.getTime() - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void cameraFaultStopsTheLiveViewAndItsWifiButtonOpensTheSettings() throws Exception {
        live();
        // Unplugging in the middle of a session makes the heartbeat report a fault: the fault
        // screen shows, the stream closes and the content view is hidden.
        CameraFixture.unplug();
        ServiceController<NetUidvrService> service = heartbeat();
        try {
            until(() -> shown(R.id.ll_def) == View.VISIBLE && CLOSED.equals(last(player())));
        } finally {
            service.destroy();
        }
        assertEquals(View.GONE, shown(R.id.ll_content));

        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.WifiSettings");
        IntentFilter filter = new IntentFilter(Settings.ACTION_WIFI_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers a settings activity that answers ACTION_WIFI_SETTINGS in the default category,
        // so the Wi-Fi button's intent has a target.
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(settings, filter);
        view.findViewById(R.id.tv_set_wifi).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        assertTrue(home.isFinishing());
    }
}
