/*
 * Robolectric tests of HomeActivity as the app's shell. They cover its radio tabs and their
 * fragments, its reactions to Wi-Fi broadcasts, the two-minute idle countdown, the exit on a
 * second back press and the clean-up after it, the home tab's GPS poll, and rotation. Before each
 * test, setUp creates a fresh card folder through CameraFixture and a set-up, idled home screen.
 * An Events recorder is opened when the test object is built and closed in tearDown. Tabs are
 * switched by checking their radio button and idling, and the visible fragment of the wanted type
 * is then looked up in the fragment manager.
 */
package com.ralvelix.app.Modul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.RadioButton;

import com.evvalia.ambasdk.AmbaSDK;
import com.ralvelix.app.CameraFixture;
import com.ralvelix.app.Events;
import com.ralvelix.app.Modul.file.FileFragment;
import com.ralvelix.app.Modul.help.UserAgreementActivity;
import com.ralvelix.app.Modul.home.HomeFragment;
import com.ralvelix.app.Modul.setting.FirmwareActivity;
import com.ralvelix.app.Modul.setting.VersionActivity;
import com.ralvelix.app.R;
import com.ralvelix.app.config.AppConfig;
import com.ralvelix.app.config.BackMainManager;
import com.ralvelix.app.event.BusEvent;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeShellTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created with the test instance, so it is already registered before setUp builds home and
     * records events that home posts while starting.
     */
    private final Events events = new Events();
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // The camera folder and its property are in place before home starts.
        new CameraFixture(temp.newFolder("card"));
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        events.close();
        CameraFixture.unplug();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the fragment of the given type that is not hidden after the tab's button is checked.
     * It fails when there is none, which also catches a tab that adds its fragment but never shows
     * it.
     */
    private <T extends Fragment> T tab(int button, Class<T> type) {
        ((RadioButton) home.findViewById(button)).setChecked(true);
        idle();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && !fragment.isHidden()) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    @Test
    public void eachTabsFragmentIsMadeOnceThenShownOrHidden() {
        HomeFragment first = tab(R.id.rd_home, HomeFragment.class);
        FileFragment file = tab(R.id.rd_file, FileFragment.class);
        assertTrue(first.isHidden());
        assertSame(first, tab(R.id.rd_home, HomeFragment.class));
        assertSame(file, tab(R.id.rd_file, FileFragment.class));
        // Two tabs visited twice each give exactly two fragments, so a revisit reuses the fragment
        // instead of adding a new one.
        assertEquals(2, home.getSupportFragmentManager().getFragments().size());
    }

    /**
     * Sends a Wi-Fi broadcast to the receivers registered on the application. A null state leaves
     * out the network info extra, as the WIFI_STATE_CHANGED tests only need the Wi-Fi state.
     */
    private void wifi(String action, NetworkInfo.State state, int wifiState) {
        Intent intent = new Intent(action);
        if (state != null) {
            // A Wi-Fi NetworkInfo whose state is the one under test.
            intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(null,
                    ConnectivityManager.TYPE_WIFI, 0, true, state));
        }
        intent.putExtra(WifiManager.EXTRA_WIFI_STATE, wifiState);
        app.sendBroadcast(intent);
        idle();
    }

    @Test
    public void losingTheCamerasWifiReturnsHomeAndRefreshesTheFiles() throws Exception {
        tab(R.id.rd_file, FileFragment.class);
        // Losing the camera network switches home back to its first tab at once; the file list
        // refresh event is awaited after 100 ms more of looper time.
        wifi(WifiManager.NETWORK_STATE_CHANGED_ACTION, NetworkInfo.State.DISCONNECTED, 0);
        assertTrue(((RadioButton) home.findViewById(R.id.rd_home)).isChecked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(events.next(AppConfig.INSTANCE.getFileListCode()));
    }

    @Test
    public void anotherNetworkOrWifiOffCountsAsLostButTheFirmwareScreenOnlyRefreshes() throws Exception {
        tab(R.id.rd_file, FileFragment.class);
        // CONNECTING also counts as lost, and so does Wi-Fi being switched off.
        wifi(WifiManager.NETWORK_STATE_CHANGED_ACTION, NetworkInfo.State.CONNECTING, 0);
        assertTrue(((RadioButton) home.findViewById(R.id.rd_home)).isChecked());
        tab(R.id.rd_file, FileFragment.class);
        wifi(WifiManager.WIFI_STATE_CHANGED_ACTION, null, WifiManager.WIFI_STATE_DISABLED);
        assertTrue(((RadioButton) home.findViewById(R.id.rd_home)).isChecked());

        tab(R.id.rd_file, FileFragment.class);
        // With FirmwareActivity open, a lost network must only post the file-list event and leave
        // the tab selection alone.
        Robolectric.setupActivity(FirmwareActivity.class);
        events.close();
        // A new recorder is used so only events from this one broadcast are seen; an earlier
        // file-list event would otherwise satisfy next.
        Events fresh = new Events();
        wifi(WifiManager.NETWORK_STATE_CHANGED_ACTION, NetworkInfo.State.DISCONNECTED, 0);
        assertEquals(AppConfig.INSTANCE.getFileListCode(), fresh.next(AppConfig.INSTANCE.getFileListCode()).getCode());
        // Nothing but that single file-list event arrived.
        assertTrue(fresh.isEmpty());
        fresh.close();
        assertFalse(((RadioButton) home.findViewById(R.id.rd_home)).isChecked());
    }

    @Test
    public void anIdleScreenClosesAfterTwoMinutesAndHomeShowsItsFirstTab() {
        tab(R.id.rd_set, com.ralvelix.app.Modul.setting.SetFragment.class);
        VersionActivity screen = Robolectric.setupActivity(VersionActivity.class);
        // 119 s of idle time leaves the screen open; 1.6 s more passes the 120 s mark with a
        // margin, so the screen finishes and home returns to its first tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(screen.isFinishing());
        assertTrue(((RadioButton) home.findViewById(R.id.rd_home)).isChecked());
    }

    @Test
    public void theFirstLaunchAgreementsCountdownLeavesHomeOpen() {
        UserAgreementActivity agreement = Robolectric.setupActivity(UserAgreementActivity.class);
        agreement.findViewById(R.id.YES).performClick();
        // Home is built from the intent the agreement screen started; the countdown must not close
        // it even after 121 s.
        HomeActivity next = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(agreement).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertFalse(next.isFinishing());
    }

    @Test
    public void aCancelRightAfterAStartStopsTheCountdown() {
        VersionActivity screen = Robolectric.setupActivity(VersionActivity.class);
        // A cancel straight after the start must win; 130 s of looper time is well past the two
        // minutes.
        BackMainManager.Companion.getInstance().startCountDown(screen);
        BackMainManager.Companion.getInstance().cancelCountDown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(130));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void backTwiceLeavesAndLeavingStopsTheCameraSession() {
        // Opens a camera session, which leaving home must stop.
        AmbaSDK.getInstance().startWithIp("camera", "phone");
        home.onBackPressed();
        idle();
        // The first back press shows the exit hint toast and keeps home open; the second one
        // finishes it.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        // Destroying home must unregister its Wi-Fi receiver, stop the SDK session and stop
        // NetUidvrService.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.getBroadcastReceiver() instanceof com.ralvelix.app.event.WifiBroadcastReceiver));
        assertFalse(AmbaSDK.getInstance().isRunning());
        assertEquals(NetUidvrService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private static long gpsReads() {
        // Counts HomeFragment's log lines that begin with the speed prefix, one per GPS read;
        // LogUtils is enabled in the test so these lines are logged.
        return ShadowLog.getLogsForTag("HomeFragment").stream().filter(item -> item.msg.startsWith("速度+")).count();
    }

    @Test
    public void oneGpsPollRunsWhileHomeShowsTheCameraAndEndsWithHome() throws Exception {
        // The speed needle turns on each read: frames are drawn only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        LogUtils.setEnabled(true);
        AmbaSDK.getInstance().startWithIp("camera", "phone");
        HomeFragment shown = tab(R.id.rd_home, HomeFragment.class);
        // Two settings events are sent. After each one the test waits, moving the clock 50 ms and
        // sleeping 20 ms per try, until a new read is logged. A second event must not start a
        // second poll.
        for (int i = 0; i < 2; i++) {
            // The settings event, as the connect service posts it (earlier tests' screens stay
            // subscribed to the bus in this JVM).
            shown.onEvent(new BusEvent<>(AppConfig.INSTANCE.getSettingsCode(), false));
            for (int wait = 0; wait < 250 && gpsReads() <= i; wait++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        }
        long before = gpsReads();
        // Ten seconds of clock (40 × 250 ms) must give 20 reads, one every 500 ms, give or take
        // one; two polls running at once would roughly double that.
        for (int step = 0; step < 40; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertEquals(20, gpsReads() - before, 1);

        home.onBackPressed();
        home.onBackPressed();
        controller.pause().stop().destroy();
        before = gpsReads();
        // After home is destroyed, two more seconds of clock add no read, so the poll ends with
        // home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(before, gpsReads());
    }

    @Test
    public void turningThePhoneKeepsHome() {
        Configuration landscape = new Configuration(home.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The change is handled in place: the controller keeps the same instance and home is not
        // destroyed.
        controller.configurationChange(landscape);
        assertSame(home, controller.get());
        assertFalse(home.isDestroyed());
    }
}
