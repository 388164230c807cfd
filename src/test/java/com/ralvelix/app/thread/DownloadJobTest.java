/*
 * Tests how files on the simulated dash camera reach the app's local store. Queued DownloadJobs
 * run one at a time through the app's JobQueueManager, and the cancel and failure cases call
 * VideoSyncHelper's download methods directly. Before each test the camera card is built in a
 * temporary folder, the SDK session is started and VideoFileStore is emptied. The device records
 * from deviceFile must use the same names and times as the fixture files, because the store looks
 * records up by that time.
 */
package com.ralvelix.app.thread;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.callback.JobManagerCallbackAdapter;
import com.evvalia.ambasdk.AmbaSDK;
import com.ralvelix.app.CameraFixture;
import com.ralvelix.app.config.VideoSyncHelper;
import com.ralvelix.app.database.VideoFileStore;
import com.ralvelix.app.entity.VideoAmbaFile;
import com.ralvelix.app.thread.download.DownloadJob;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final AmbaSDK sdk = AmbaSDK.getInstance();
    private CameraFixture camera;
    private VideoFileStore store;

    @Before
    public void setUp() throws Exception {
        camera = new CameraFixture(temp.newFolder("card"));
        sdk.startWithIp("camera", "phone");
        store = new VideoFileStore(context);
        // Emptying the store makes the record count and the null lookup below see only what the
        // current test wrote.
        store.deleteAll();
    }

    @After
    public void tearDown() {
        // The SDK is one shared instance, so the latch-counting listener from the cancel test
        // would otherwise stay attached for later tests.
        sdk.setOnAmbaSDKFileDownloadListener(null);
        CameraFixture.unplug();
    }

    /**
     * Builds a camera listing entry under /tmp/SD0/DCIM, with file type 2 for names ending in
     * "jpg" and 0 otherwise. The tests pass download type 101 with video priority, 103 with image
     * priority and 102 with thumbnail priority.
     */
    private static VideoAmbaFile deviceFile(String name, long time, int downloadType) {
        VideoAmbaFile file = new VideoAmbaFile();
        file.setFileName(name);
        file.setFilePath("/tmp/SD0/DCIM/" + name);
        file.setFileTime(time);
        file.setFileType(name.endsWith("jpg") ? 2 : 0);
        file.setDownloadType(downloadType);
        return file;
    }

    /**
     * Each call adds one more callback to the same JobManager and never removes it; earlier
     * latches are already at zero, so their later countDown calls change nothing.
     */
    private static void run(JobManager jobs, Job job) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        jobs.addCallback(new JobManagerCallbackAdapter() {
            @Override
            public void onDone(Job finished) {
                done.countDown();
            }
        });
        // The job is added only after the callback is registered, so a job that finishes at once
        // can't call onDone before anything is listening.
        jobs.addJobInBackground(job);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void queuedJobsDownloadAVideoAPhotoAndAThumbnail() throws Exception {
        File video = camera.video("DCIM/REC0001.mp4", 1, 1_700_000_000L);
        File photo = camera.bytes("DCIM/IMG0001.jpg", 5000, 1_700_000_100L);
        JobQueueManager.Companion.getInstance().init(context);
        JobManager jobs = JobQueueManager.Companion.getInstance().getJobManager();
        try {
            // The jobs run strictly one after another. The thumbnail job reuses the mp4 record's
            // name and time, so the store ends with two records, the video and the photo, not
            // three.
            run(jobs, new DownloadJob(deviceFile("REC0001.mp4", 1_700_000_000L, 101), DownloadJob.DOWNLOAD_PRIORITY_VIDEO));
            run(jobs, new DownloadJob(deviceFile("IMG0001.jpg", 1_700_000_100L, 103), DownloadJob.DOWNLOAD_PRIORITY_IMAGE));
            run(jobs, new DownloadJob(deviceFile("REC0001.mp4", 1_700_000_000L, 102), DownloadJob.DOWNLOAD_PRIORITY_VIDEO_THUMB));
        } finally {
            // Stopping in finally keeps the job manager from running on after a wait times out.
            jobs.stop();
        }

        List<VideoAmbaFile> stored = store.queryFiles();
        assertEquals(2, stored.size());
        VideoAmbaFile mp4 = store.loadById(1_700_000_000L);
        assertTrue(mp4.getDownload());
        // The mp4's getLocationFileThumb must hold the whole video, byte for byte, so after
        // download it points at the local copy of the mp4.
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(mp4.getLocationFileThumb()).toPath()));
        VideoAmbaFile jpg = store.loadById(1_700_000_100L);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(jpg.getLocationImageThumb()).toPath()));

        byte[] h264 = Files.readAllBytes(new File(com.ralvelix.app.util.FileUtils.getDownloadDir(context), "1700000000_REC0001.h264").toPath());
        assertArrayEquals(new byte[]{0, 0, 0, 1}, java.util.Arrays.copyOf(h264, 4));
        assertEquals(7, h264[4] & 0x1f);
    }

    @Test
    public void cancelStopsARunningDownloadAndDropsThePartialFile() throws Exception {
        // 4 MiB gives the cancel time to land mid-transfer: the simulated camera moves 64 chunks
        // of 64 KiB at 8 ms each, so the copy takes about half a second.
        camera.bytes("DCIM/BIG0001.mp4", 4 * 1024 * 1024, 1_700_000_000L);
        CountDownLatch began = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        sdk.setOnAmbaSDKFileDownloadListener(new AmbaSDK.OnAmbaSDKFileDownloadListener() {
            public void onFileDownloadBegan(String file) {
                began.countDown();
            }

            public void onFileDownloadEnded(String file) {
            }

            public void onFileDownloadCancel(String file) {
                cancelled.countDown();
            }

            public void onFileDownloadFailed(String file) {
            }

            public void onFileDownloading(String file, int total, int current, float speed) {
            }
        });
        VideoAmbaFile file = deviceFile("BIG0001.mp4", 1_700_000_000L, 101);
        // downloadMp4 blocks until the transfer ends, so it runs on its own thread while the test
        // thread waits for the start and then cancels.
        Thread download = new Thread(() -> VideoSyncHelper.downloadMp4(context, sdk, file));
        download.start();
        assertTrue(began.await(5, TimeUnit.SECONDS));
        sdk.cancelDownloadFile();
        download.join(5000);

        // A zero wait only checks that the cancel callback already fired before the download
        // thread ended.
        assertTrue(cancelled.await(0, TimeUnit.SECONDS));
        assertEquals("", file.getLocationFileThumb());
        assertFalse(new File(com.ralvelix.app.util.FileUtils.getDownloadDir(context), "1700000000_BIG0001.mp4").exists());
    }

    @Test
    public void aFailedPhotoDownloadKeepsNoLocalPath() {
        // No GONE0001.jpg exists on the card, so the transfer fails.
        VideoAmbaFile file = deviceFile("GONE0001.jpg", 1_700_000_000L, 103);
        assertEquals("", VideoSyncHelper.downloadPhoto(context, sdk, file));

        assertEquals("", file.getLocationImageThumb());
        // The failed photo record is still stored, but with an empty path; the failed video below
        // leaves no record at all.
        assertEquals("", store.loadById(1_700_000_000L).getLocationImageThumb());
    }

    @Test
    public void aFailedVideoDownloadIsNeitherMarkedNorStored() {
        VideoAmbaFile file = deviceFile("GONE0001.mp4", 1_700_000_000L, 101);

        assertEquals("", VideoSyncHelper.downloadMp4(context, sdk, file));
        assertFalse(file.getDownload());
        assertNull(store.loadById(1_700_000_000L));
    }
}
