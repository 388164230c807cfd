/*
 * Robolectric tests of the app's Help tab, run against an update site held in a temporary folder
 * and a camera fixture behind the shared SDK. Each test writes the site's info file with
 * publish(), opens HomeActivity on the Help tab with helpTab(), and waits until the tab's update
 * check has put a version into the stored Upgrade record. It then taps rows on that tab.
 * Robolectric does not launch started activities or services by itself, so tap() builds each
 * recorded activity and the manual test runs the download service by hand. The Upgrade table, the
 * SDK instance and the fixture outlive a single test, so setUp and tearDown reset them.
 */
package com.ralvelix.app.Modul.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.evvalia.ambasdk.AmbaSDK;
import com.ralvelix.app.CameraFixture;
import com.ralvelix.app.Modul.HomeActivity;
import com.ralvelix.app.R;
import com.ralvelix.app.database.DatabaseManager;
import com.ralvelix.app.database.UpgradeDao2;
import com.ralvelix.app.database.VideoFileStore;
import com.ralvelix.app.entity.Upgrade;
import com.ralvelix.app.entity.VideoAmbaFile;
import com.ralvelix.app.thread.DownloadService;
import com.ralvelix.app.thread.JobQueueManager;
import com.ralvelix.app.util.FileUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import standin.update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class HelpTabTest {
    /**
     * Gives each test a fresh root for its "card" and "site" folders, which is removed after the
     * test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A singleton shared by every test in the JVM; the firmware tests start it with startWithIp,
     * so setUp stops it first.
     */
    private final AmbaSDK sdk = AmbaSDK.getInstance();
    private CameraFixture camera;
    private File site;
    private UpdateServer server;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        sdk.stop();
        camera = new CameraFixture(temp.newFolder("card"));
        site = temp.newFolder("site");
        // Serves the site folder; server.url() is the base that the published download URLs point
        // at.
        server = new UpdateServer(site);
        DatabaseManager.getInstance().setContext(app);
        // Empties the Upgrade table so the wait in helpTab() sees the record this test's check
        // fills, not one left by an earlier test.
        DatabaseManager.getInstance().getDaoSession().getUpgradeDao().deleteAll();
    }

    @After
    public void tearDown() {
        // Closes the server and unplugs the fixture so the next test's setUp starts from nothing.
        server.close();
        CameraFixture.unplug();
    }

    /**
     * Reads the digest as an unsigned number (signum 1) and pads it to 32 lowercase hex digits, so
     * a digest whose first byte is 0x0a prints as "0a…" instead of losing its leading zero and
     * printing 31 digits.
     */
    private static String md5(File file) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))));
    }

    /** The update information announcing firmware 2.0.0 (image fw.bin) and manual 2 (manual.pdf). */
    private void publish(String manualMd5) throws Exception {
        // The info file sits under dvr/soft relative to the served root, while the image and
        // manual sit at the root.
        File info = new File(site, "dvr/soft/info.txt");
        info.getParentFile().mkdirs();
        File image = new File(site, "fw.bin");
        // The image checksum is filled in only if fw.bin already exists, so a test must call
        // image() before publish() to announce a valid image. The failure test calls them the
        // other way round, which announces no image at all.
        String text = "upgrade_version=2.0.0\nupgrade_file_size=1KB\nupgrade_info=修复录像\nupgrade_url=" + server.url() + "/fw.bin\n"
                + "upgrade_file_md5=" + (image.isFile() ? md5(image) : "") + "\nmanual_version=2\nmanual_file_md5=" + manualMd5
                + "\nmanual_url=" + server.url() + "/manual.pdf\n";
        // Written as UTF-8 because upgrade_info is non-ASCII text that the firmware screen is
        // expected to show exactly as published.
        Files.write(info.toPath(), text.getBytes("UTF-8"));
    }

    /** A firmware image for version V2.0.0 whose checksum starts with a zero. */
    private File image() throws Exception {
        File image = new File(site, "fw.bin");
        // Rewrites the image with build 0, 1, 2… until its checksum starts with "0". The i == 0
        // test forces at least one write even when a fw.bin is already there. With one chance in
        // 16 per try, this takes about 16 writes on average.
        for (int i = 0; i == 0 || !md5(image).startsWith("0"); i++) {
            Files.write(image.toPath(), ("V2.0.0\nbuild " + i + "\n").getBytes());
        }
        return image;
    }

    /**
     * Polls up to 300 times, 50 ms apart (about 15 s of real time), and idles the main looper each
     * round so callbacks posted by background work can run. The final assertTrue fails the test if
     * the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The app's start on its Help tab, once the tab's update check has filled the record. */
    private void helpTab() throws InterruptedException {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((RadioButton) home.findViewById(R.id.rd_help)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        // A record existing is not enough: the wait also needs the version field, which is set
        // from the parsed info file.
        waitFor(() -> upgrade() != null && upgrade().getUpgrade_version() != null);
    }

    private Upgrade upgrade() {
        return new UpgradeDao2(app).getUpgrade();
    }

    /**
     * Clicks the row, takes the intent it recorded and builds that activity with it. The click
     * must start an activity, or the intent is null and this throws.
     */
    private Activity tap(int id) throws Exception {
        home.findViewById(id).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private Intent started(Class<?> service) {
        // Searches every start the shadow application recorded and returns the first one for the
        // given service class, or null if there is none.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static PDDocument shown(Activity screen) {
        // Reads the PDF view's private "document" field by reflection; this is the document the
        // screen has loaded.
        return ReflectionHelpers.getField(screen.findViewById(R.id.pdfView), "document");
    }

    private static String text(Activity screen) throws IOException {
        return new PDFTextStripper().getText(shown(screen));
    }

    @Test
    public void newerManualIsDownloadedAndShownAtTheRememberedPage() throws Exception {
        File manual = new File(site, "manual.pdf");
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage());
            pdf.addPage(new PDPage());
            pdf.save(manual);
        }
        // Announces manual version 2 with the real checksum of the two-page file, so the tab
        // should fetch it.
        publish(md5(manual));
        helpTab();
        waitFor(() -> started(DownloadService.class) != null);
        // Runs the service that the tab only asked to start, using the recorded intent with flags
        // 0 and start id 1.
        Robolectric.buildService(DownloadService.class, started(DownloadService.class)).create().startCommand(0, 1);
        // The manual's local path appears in the record once the download has finished.
        waitFor(() -> upgrade().getManual_file() != null);

        Activity pdf = tap(R.id.ll_help_doc);
        assertEquals(2, shown(pdf).getNumberOfPages());
        View view = pdf.findViewById(R.id.pdfView);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN at width − 10 and MOVE and UP at x = 10 make one right-to-left swipe at y =
            // 100. The screen's currentPage is then expected to be 2, the last of the two pages.
            float x = action == MotionEvent.ACTION_DOWN ? view.getWidth() - 10 : 10;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
        }
        assertEquals(2, (int) ReflectionHelpers.getField(pdf, "currentPage"));
    }

    @Test
    public void sameManualVersionIsNotFetchedAndAChangedCopyGivesTheBundledManual() throws Exception {
        File copy = temp.newFile("manual");
        // Stores a record that already claims manual version 2 and points at an empty temporary
        // file.
        new UpgradeDao2(app).saveUpgrade(new Upgrade(1L, null, null, null, null, null, null, null, null, "2", "", copy.getPath(), null));
        // Announces that same version 2, with a checksum the empty copy does not have.
        publish("0123456789abcdef0123456789abcdef");
        helpTab();
        // Absence cannot be polled for, so a fixed pause gives the check time to start a download
        // if it were going to.
        Thread.sleep(300);
        assertNull(started(DownloadService.class));
        // Because the stored copy fails its checksum, the bundled manual, with the text "User
        // manual", is shown instead.
        assertTrue(text(tap(R.id.ll_help_doc)).contains("User manual"));
    }

    @Test
    public void agreementsShowTheirDocuments() throws Exception {
        publish("");
        helpTab();
        assertTrue(text(tap(R.id.User_Agreement)).contains("User agreement"));
        assertTrue(text(tap(R.id.User_Agreement2)).contains("Privacy policy"));
    }

    @Test
    public void clearCacheEmptiesCachesLocalDataDownloadsAndQueue() throws Exception {
        publish("");
        helpTab();
        File cached = new File(app.getCacheDir(), "thumb.jpg");
        File downloaded = new File(FileUtils.getDownloadDir(app), "1_a.mp4");
        File manual = new File(FileUtils.getAppDir(app), "manual");
        // createNewFile returns false if a file is already there, so each assertion also proves
        // the file is new.
        for (File file : new File[]{cached, downloaded, manual}) {
            assertTrue(file.createNewFile());
        }
        VideoFileStore store = new VideoFileStore(app);
        VideoAmbaFile photo = new VideoAmbaFile();
        photo.setFileTime(1L);
        photo.setFileType(2);
        photo.setFileName("a.jpg");
        photo.setFilePath("/tmp/SD0/DCIM/a.jpg");
        store.insert(photo);
        JobManager jobs = JobQueueManager.Companion.getInstance().getJobManager();
        // The blocking JobManager calls, addJob here and count later, run on a worker thread
        // rather than the test thread.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // A job delayed by 60 s stays pending for the whole test, so a count of 0 afterwards can
        // only come from the clear-cache action removing it.
        worker.submit(() -> jobs.addJob(new Job(new Params(1).delayInMs(60_000)) {
            public void onAdded() {
            }

            public void onRun() {
            }

            protected void onCancel(int reason, Throwable error) {
            }

            protected RetryConstraint shouldReRunOnThrowable(Throwable error, int run, int max) {
                return RetryConstraint.CANCEL;
            }
        })).get();

        home.findViewById(R.id.ll_cache_clear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepts the confirmation dialog that the clear-cache row opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        waitFor(() -> "清除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists() || downloaded.exists() || manual.exists());
        assertTrue(store.queryFiles().isEmpty());
        // Counts the queue on the same worker thread, after the success toast has appeared.
        assertEquals(0, (int) worker.submit(jobs::count).get());
    }

    private static String button(Activity firmware) {
        // The firmware screen's action button; its label is how these tests read the screen's
        // state.
        return ((TextView) firmware.findViewById(R.id.tv_sj)).getText().toString();
    }

    @Test
    public void firmwareIsDownloadedThenUploadedToTheCameraWhichUpgrades() throws Exception {
        // Made before publish() so the info file carries the image's checksum.
        File image = image();
        publish("");
        helpTab();
        Activity firmware = tap(R.id.ll_gjsj);
        assertEquals("版本：v2.0.0", ((TextView) firmware.findViewById(R.id.tv_gjbb)).getText().toString());
        assertEquals("修复录像", ((TextView) firmware.findViewById(R.id.tv_tip)).getText().toString());
        // Before any click, the action button offers a download.
        assertEquals("下载", button(firmware));

        firmware.findViewById(R.id.tv_sj).performClick();
        // After a good download, the label asks for a device, and the stored file matches the
        // served image byte for byte by checksum.
        waitFor(() -> "请连接设备".equals(button(firmware)));
        assertEquals(md5(image), md5(new File(upgrade().getUpgrade_file())));

        // With the SDK started, the second click uploads the image instead of asking for a device.
        sdk.startWithIp("camera", "phone");
        firmware.findViewById(R.id.tv_sj).performClick();
        waitFor(firmware::isFinishing);
        assertTrue(ShadowToast.showedToast("更新成功"));
        // After the upgrade the camera reports the image's version, and the record keeps 2.0.0 as
        // the installed version.
        assertEquals("V2.0.0", sdk.getSettingItem("fw_version"));
        assertEquals("2.0.0", upgrade().getOld_upgrade_version());
    }

    @Test
    public void firmwareFailsWithoutImageCameraOrCard() throws Exception {
        // Published before any fw.bin exists, so the announced image cannot be fetched and the
        // first click ends in the download-failed label.
        publish("");
        helpTab();
        Activity firmware = tap(R.id.ll_gjsj);
        firmware.findViewById(R.id.tv_sj).performClick();
        waitFor(() -> "下载失败".equals(button(firmware)));

        File image = image();
        // Puts a valid image into the stored record directly, as if the download had succeeded, so
        // a newly opened screen starts at the connect step.
        Upgrade record = upgrade();
        record.setUpgrade_file(image.getPath());
        record.setUpgrade_file_md5(md5(image));
        new UpgradeDao2(app).saveUpgrade(record);
        Activity again = tap(R.id.ll_gjsj);
        assertEquals("请连接设备", button(again));
        // The click without a started SDK adds exactly one toast, and its text matches the
        // button's prompt.
        int toasts = ShadowToast.shownToastCount();
        again.findViewById(R.id.tv_sj).performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("请连接设备", ShadowToast.getTextOfLatestToast());
        // Points the camera's card at a folder that does not exist, so the upload with the SDK
        // started should end in the failure label.
        System.setProperty("camera.card", camera.card + "/missing");
        sdk.startWithIp("camera", "phone");
        again.findViewById(R.id.tv_sj).performClick();
        waitFor(() -> "固件更新失败".equals(button(again)));
    }
}
