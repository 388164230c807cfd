/*
 * Robolectric tests of app start-up, split into three areas. The first is what the manifest's
 * application sets up: the job queue, the crash handler, toasts, quiet logging and AutoSize
 * density. The second is the crash handler, which must write a crash_ log into the app folder
 * before passing the throwable to the handler that was installed earlier. The third is the splash
 * flow through the agreement dialog, the agreement screen and the runtime permission request. Most
 * steps post work to the main looper, so tests idle the looper or move its clock before they check
 * dialogs or started intents.
 */
package com.ralvelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.toast.util.ToastUtil;
import com.ralvelix.app.Modul.HomeActivity;
import com.ralvelix.app.Modul.help.UserAgreementActivity;
import com.ralvelix.app.Modul.setting.VersionActivity;
import com.ralvelix.app.base.BaseApplication;
import com.ralvelix.app.config.CrashHandler;
import com.ralvelix.app.thread.JobQueueManager;
import com.ralvelix.app.util.FileUtils;
import com.ralvelix.app.util.LogUtils;
import com.ralvelix.app.util.PreferenceHelper;
import com.yanzhenjie.permission.bridge.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The permissions the tests grant before the splash opens, or report as denied through the
     * bridge; the denied result array is sized from this list and matches its order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Robolectric's application for the current test, built from the manifest, so it is an
     * instance of the app's own Application subclass.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every task already due on the main looper without moving its clock; tasks posted with a
     * delay stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the most recent dialog and fails the test unless one exists and is showing, so
     * callers can click its buttons straight away.
     */
    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    @Test
    public void theManifestsApplicationSetsTheAppUp() {
        // The first check is that the manifest names BaseApplication; the others check what its
        // start-up has already done: a job manager exists and CrashHandler is the process-wide
        // default handler.
        assertTrue(app instanceof BaseApplication);
        assertNotNull(JobQueueManager.Companion.getInstance().getJobManager());
        assertSame(CrashHandler.Companion.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        ToastUtil.show("toast");
        // The looper is idled so a toast posted by ToastUtil has run before the shadow reports the
        // latest one.
        idle();
        assertEquals("toast", ShadowToast.getTextOfLatestToast());
        LogUtils.debug("silent");
        // By default LogUtils.debug must not reach Log, so no captured entry may carry the
        // message.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> "silent".equals(log.msg)));
        // AutoSize lays every screen out on a height of 640 dp.
        Activity screen = Robolectric.setupActivity(VersionActivity.class);
        // With a 640 dp design height, density is heightPixels / 640; for example a
        // 1280-pixel-high screen gives 2.0, checked to within 0.01.
        android.util.DisplayMetrics metrics = screen.getResources().getDisplayMetrics();
        assertEquals(metrics.heightPixels / 640f, metrics.density, 0.01f);
    }

    @Test
    public void aCrashIsLoggedAndHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // Collects whatever CrashHandler passes on. It is installed before init, so this lambda is
        // the handler in place when CrashHandler is set up.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        CrashHandler.Companion.getInstance().init(app);
        RuntimeException crash = new RuntimeException("boom");
        // Called directly on the test thread instead of throwing, so the test survives and can
        // inspect what happened.
        CrashHandler.Companion.getInstance().uncaughtException(Thread.currentThread(), crash);

        // The very same throwable is handed on, exactly once.
        assertEquals(List.of(crash), handedOn);
        File log = null;
        // The log may be written off the calling thread, so the app folder is polled every 50 ms,
        // up to 100 times (about 5 s), for a file whose name starts with crash_.
        for (int i = 0; i < 100 && log == null; i++) {
            File[] logs = FileUtils.getAppDir(app).listFiles((dir, name) -> name.startsWith("crash_"));
            log = logs != null && logs.length > 0 ? logs[0] : null;
            Thread.sleep(50);
        }
        assertNotNull(log);
        // The log must hold build details (versionCode, MODEL) as well as the stack trace, which
        // begins with the exception's toString.
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text.contains("versionCode="));
        assertTrue(text.contains("MODEL="));
        assertTrue(text.contains("java.lang.RuntimeException: boom"));
    }

    @Test
    public void theCrashLogIsWrittenBeforeTheCrashIsHandedOn() {
        List<Integer> logsAtHandOn = new ArrayList<>();
        // Counts the crash_ files at the moment the crash is handed on. A result of exactly [1]
        // shows the log already existed by then, so it is written before the hand-on and not after
        // it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> logsAtHandOn.add(
                FileUtils.getAppDir(app).listFiles((dir, name) -> name.startsWith("crash_")).length));
        CrashHandler.Companion.getInstance().init(app);
        CrashHandler.Companion.getInstance().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));

        assertEquals(List.of(1), logsAtHandOn);
    }

    @Test
    public void firstLaunchAsksForTheAgreement() {
        // With no stored "isShow" the splash shows the agreement dialog at once; btn_pos refuses,
        // which finishes the splash and leaves the flag false.
        SplashActivity refused = Robolectric.setupActivity(SplashActivity.class);
        dialog().findViewById(R.id.btn_pos).performClick();
        assertTrue(refused.isFinishing());
        assertEquals(false, PreferenceHelper.get(app, "isShow", false));

        // A second splash asks again because the refusal stored nothing; btn_neg accepts, stores
        // true and starts UserAgreementActivity.
        SplashActivity agreed = Robolectric.setupActivity(SplashActivity.class);
        dialog().findViewById(R.id.btn_neg).performClick();
        assertEquals(true, PreferenceHelper.get(app, "isShow", false));
        Intent agreement = shadowOf(agreed).getNextStartedActivity();
        assertEquals(UserAgreementActivity.class.getName(), agreement.getComponent().getClassName());

        // The agreement screen is built from the exact intent the splash started, so any extras
        // reach it; its YES button moves on to HomeActivity.
        UserAgreementActivity screen = Robolectric.buildActivity(UserAgreementActivity.class, agreement).setup().get();
        screen.findViewById(R.id.YES).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("removal")
    public void declaringTheAgreementEndsTheApp() {
        UserAgreementActivity screen = Robolectric.setupActivity(UserAgreementActivity.class);
        // Turns System.exit into a SecurityException carrying the status, so the JVM running the
        // tests keeps going. checkPermission is left empty so that installing and removing the
        // manager itself is allowed.
        SecurityManager exits = new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        };
        System.setSecurityManager(exits);
        try {
            screen.findViewById(R.id.NO).performClick();
        } catch (SecurityException e) {
            // If exit is reached, it must use status 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in finally so the tests that follow run without this manager.
            System.setSecurityManager(null);
        }
        // The screen must also be finishing, whether or not exit was reached.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void grantedPermissionsOpenHomeAfterTheSplash() {
        // Sets up a past launch: the agreement is already accepted and "def_time" is set. All
        // permissions are granted, so neither a request nor a dialog stands between the splash and
        // home.
        PreferenceHelper.put(app, "isShow", true);
        PreferenceHelper.put(app, "def_time", true);
        shadowOf(app).grantPermissions(PERMISSIONS);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);

        // Nothing starts immediately; home only follows the splash's delay, which 350 ms of looper
        // time covers.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home is started as the root of a new task, which clears the splash from the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
        // On the way to home the splash sets def_time back to false.
        assertEquals(false, PreferenceHelper.get(app, "def_time", true));
        // This Android version never tells apps the Wi-Fi name, so the camera counts as not joined.
        assertEquals(false, PreferenceHelper.get(app, "ssid_conne", true));
    }

    /** The host's permission dialog: AndPermission asks through its bridge screen; the user denies. */
    private void denyOnTheBridge(SplashActivity splash) throws InterruptedException {
        Intent bridge = null;
        // The request goes through the library's BridgeActivity, which may start only after
        // background work. The started list is therefore polled up to 100 times, idling the looper
        // and sleeping 20 ms on each try.
        for (int i = 0; i < 100 && bridge == null; i++) {
            idle();
            bridge = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertEquals(BridgeActivity.class.getName(), bridge.getComponent().getClassName());
        // The bridge is built from its own start intent, and its last requestPermissions call
        // supplies the request code that the result must match.
        BridgeActivity screen = Robolectric.buildActivity(BridgeActivity.class, bridge).setup().get();
        int[] denied = new int[PERMISSIONS.length];
        // Every permission is reported denied, in PERMISSIONS order.
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, PERMISSIONS, denied);
    }

    @Test
    public void alwaysDeniedPermissionsLeadToTheSettingsPageAndAskAgainOnReturn() throws Exception {
        // The agreement is already accepted and nothing is granted, so the splash goes straight to
        // the permission request.
        PreferenceHelper.put(app, "isShow", true);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        denyOnTheBridge(splash);

        Dialog dialog = null;
        // The denial leads to a dialog that may appear only after background work, so it is polled
        // for up to about 2 s.
        for (int i = 0; i < 100 && (dialog == null || !dialog.isShowing()); i++) {
            idle();
            dialog = ShadowDialog.getLatestDialog();
            Thread.sleep(20);
        }
        String message = ((TextView) dialog.findViewById(R.id.txt_msg)).getText().toString();
        // The message must have its %1$s placeholder filled in and must run over more than one
        // line.
        assertFalse(message.contains("%1$s"));
        assertTrue(message.split("\n").length > 1);
        // btn_pos opens the settings page, which is started for a result with request code 100.
        dialog.findViewById(R.id.btn_pos).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(100, settings.requestCode);
        // The settings intent and the bridge's permission request stay on the started list: cleared,
        // the next poll can only find the new bridge.
        shadowOf(app).clearNextStartedActivities();

        // Coming back from settings, even with RESULT_CANCELED, makes the splash ask again; the
        // second denyOnTheBridge proves this by finding a new bridge start.
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        denyOnTheBridge(splash);
    }
}
