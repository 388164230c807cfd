/*
 * Robolectric tests of the file tab's camera video list: listing by day with thumbnails,
 * selection, playback, seeking, full screen, deleting and downloading. Each test writes real MP4s,
 * or byte files that will not play, into a CameraFixture card folder. openVideos then starts home
 * connected through FileTab and switches to the video sub-tab. Much of the work runs on the job
 * queue and SDK threads, so checks go through FileTab.until, which keeps testing a condition
 * instead of asserting once. Each test begins with the SDK session stopped, stored file records
 * emptied and the file provider's cache cleared, so one test's state does not reach the next.
 */
package com.ralvelix.app.Modul.file;

import static com.ralvelix.app.Modul.file.FileTab.picture;
import static com.ralvelix.app.Modul.file.FileTab.text;
import static com.ralvelix.app.Modul.file.FileTab.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.evvalia.ambasdk.AmbaSDK;
import com.evvalia.player.RDPlayer;
import com.birbit.android.jobqueue.JobManager;
import com.ralvelix.app.CameraFixture;
import com.ralvelix.app.Events;
import com.ralvelix.app.Modul.HomeActivity;
import com.ralvelix.app.Modul.adapter.FileVideoAdapter;
import com.ralvelix.app.Modul.adapter.FileVideoDownloadAdapter;
import com.ralvelix.app.Modul.file.fragment.AlbumFragment;
import com.ralvelix.app.Modul.file.fragment.VideoFragment;
import com.ralvelix.app.Modul.local.FullScreenActivity;
import com.ralvelix.app.R;
import com.ralvelix.app.config.AppConfig;
import com.ralvelix.app.database.VideoFileStore;
import com.ralvelix.app.entity.VideoAmbaFile;
import com.ralvelix.app.thread.JobQueueManager;
import com.ralvelix.app.util.FileUtils;
import com.ralvelix.app.util.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CameraVideosTest {
    /** Noon (UTC) of two days, the first the later. */
    private static final long DAY1 = 1_702_036_800L, DAY2 = 1_699_963_200L;
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Set by openVideos (the home activity, the shown VideoFragment and its root view); the later
     * helpers all read from root.
     */
    private CameraFixture camera;
    private HomeActivity home;
    private Fragment videos;
    private View root;

    @Before
    public void setUp() throws Exception {
        // Stops any session still open from an earlier test before the new card is made.
        AmbaSDK.getInstance().stop();
        // Empties stored file records so that download and album checks only see this test's
        // files.
        new VideoFileStore(RuntimeEnvironment.getApplication()).deleteAll();
        // The file provider keeps the folders of the test that used it first.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(com.yanzhenjie.permission.FileProvider.class, "sCache")).clear();
        camera = new CameraFixture(temp.newFolder("card"));
    }

    @After
    public void tearDown() {
        AmbaSDK.getInstance().stop();
        CameraFixture.unplug();
    }

    /** Starts the app connected and shows the camera's videos; waits for the first one to be selected. */
    private void openVideos(boolean selected) throws Exception {
        home = FileTab.home(true);
        // FileTab.open returns the file tab's inner fragment; its parent's view holds the Video
        // and Album radio buttons.
        View tabs = FileTab.open(home).getParentFragment().getView();
        ((RadioButton) tabs.findViewById(R.id.rb_Video)).setChecked(true);
        until("video tab", () -> FileTab.shown(home) instanceof VideoFragment);
        videos = FileTab.shown(home);
        root = videos.getView();
        FileTab.surface(root.findViewById(R.id.mVideoView));
        // With selected false this wait passes at once, for tests whose card holds no videos.
        until("list", () -> !selected || root.findViewById(R.id.ll_video_top).getVisibility() == View.VISIBLE);
    }

    private RecyclerView strip() {
        return root.findViewById(R.id.grally_view);
    }

    /**
     * The name on the row at that child index, where children are the rows currently laid out, in
     * list order.
     */
    private String shown(int index) {
        return text(strip().getChildAt(index), R.id.iv_name);
    }

    private static String clock(long seconds) {
        // Formats seconds in the JVM's default time zone to compare with the screen's date text.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
    }

    private String time() {
        // Playback position text, compared as mm:ss strings.
        return text(root, R.id.mCurrentTextView);
    }

    private void confirm() {
        // Clicks the positive button of the latest dialog, which confirms both the delete and the
        // cancel prompts.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
    }

    @Test
    public void videosAreListedByDateWithThumbnailsAndSelectable() throws Exception {
        // Two videos on the later day, a plain one and an event one, plus one on the earlier day;
        // the list opens on the later day and shows only its two.
        camera.video("DCIM/REC0001.mp4", 1, DAY1);
        camera.video("EVENT/EVT0001.mp4", 1, DAY1 + 60);
        camera.video("DCIM/REC0002.mp4", 1, DAY2);
        openVideos(true);
        until("thumbnails", () -> strip().getChildCount() == 2
                && picture(strip().getChildAt(0).findViewById(R.id.iv_video_thumb)) != null
                && picture(strip().getChildAt(1).findViewById(R.id.iv_video_thumb)) != null);
        assertEquals(StringUtils.toDirTime(DAY1), text(root, R.id.video_time));
        // Newest first, so the event video, one minute later, leads.
        assertEquals("EVT0001.mp4", shown(0));
        assertEquals("REC0001.mp4", shown(1));
        Bitmap thumb = picture(strip().getChildAt(0).findViewById(R.id.iv_video_thumb));
        // Row thumbnails are 240×135.
        assertEquals(240, thumb.getWidth());
        assertEquals(135, thumb.getHeight());
        // The thumbnail is also saved in the download folder as time_name.jpg, here (DAY1 +
        // 60)_EVT0001.jpg.
        assertTrue(new File(FileUtils.getDownloadDir(home), (DAY1 + 60) + "_EVT0001.jpg").isFile());
        until("large thumbnail", () -> picture(root.findViewById(R.id.video_thumb)) != null);
        Bitmap large = picture(root.findViewById(R.id.video_thumb));
        assertTrue(large.getWidth() > large.getHeight());
        assertEquals(clock(DAY1 + 60), text(root, R.id.tv_video_time));
        // The event flag is visible for the EVENT file and turns INVISIBLE once the DCIM one is
        // selected.
        assertEquals(View.VISIBLE, root.findViewById(R.id.event_video_flag).getVisibility());

        strip().getChildAt(1).findViewById(R.id.iv_video_thumb).performClick();
        until("second selected", () -> text(root, R.id.tv_video_time).equals(clock(DAY1)));
        assertEquals(View.INVISIBLE, root.findViewById(R.id.event_video_flag).getVisibility());

        root.findViewById(R.id.video_time).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        until("other day", () -> strip().getChildCount() == 1 && shown(0).equals("REC0002.mp4"));
        assertEquals(StringUtils.toDirTime(DAY2), text(root, R.id.video_time));
    }

    @Test
    public void rowsBoundAgainWithoutThumbnailsAddNoCallbacks() throws Exception {
        // Byte files that are not video give no thumbnails.
        camera.bytes("DCIM/BAD0001.mp4", 1000, DAY1);
        camera.bytes("DCIM/BAD0002.mp4", 1000, DAY1 - 60);
        openVideos(true);
        until("rows", () -> strip().getChildCount() == 2);
        // Reaches the job manager's list of callbacks by reflection so ThumbnailCallback listeners
        // can be counted.
        Object jobs = ReflectionHelpers.getField(JobQueueManager.Companion.getInstance().getJobManager(), "jobManagerThread");
        java.util.List<?> callbacks = ReflectionHelpers.getField(ReflectionHelpers.getField(jobs, "callbackManager"), "callbacks");
        long before = callbacks.stream().filter(c -> c.getClass().getSimpleName().equals("ThumbnailCallback")).count();
        // Three rebinds of both rows must add no callbacks, so a row left without a thumbnail does
        // not register again each time it is bound.
        for (int i = 0; i < 3; i++) {
            strip().getAdapter().notifyDataSetChanged();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertEquals(before, callbacks.stream().filter(c -> c.getClass().getSimpleName().equals("ThumbnailCallback")).count());
    }

    @Test
    public void aFileWithoutAPathIsListed() throws Exception {
        camera.video("DCIM/REC0001.mp4", 1, DAY1);
        openVideos(true);
        // A record with only a name and no path or time is appended straight to the adapter; it
        // must still be bound as the second row.
        FileVideoAdapter files = (FileVideoAdapter) strip().getAdapter();
        java.util.ArrayList<VideoAmbaFile> list = new java.util.ArrayList<>(files.getFiles());
        VideoAmbaFile noPath = new VideoAmbaFile();
        noPath.setFileName("REC0002.mp4");
        list.add(noPath);
        files.setFiles(list);
        until("both listed", () -> strip().getChildCount() == 2 && shown(1).equals("REC0002.mp4"));
    }

    @Test
    public void withoutVideosAnEmptyNoteShowsNothingDownloadsAndDatesNeedTheCamera() throws Exception {
        // The card holds no files, so no selection is awaited.
        openVideos(false);
        until("empty note", () -> root.findViewById(R.id.tv_null).getVisibility() == View.VISIBLE);
        root.findViewById(R.id.video_download).performClick();
        // The adapter is a Kotlin lazy property, read through its generated delegate field; with
        // nothing to download, downloading stays false.
        FileVideoDownloadAdapter downloads = ((kotlin.Lazy<FileVideoDownloadAdapter>) ReflectionHelpers.getField(videos, "downloadAdapter$delegate")).getValue();
        assertFalse(downloads.downloading.get());
        AmbaSDK.getInstance().stop();
        // With the session stopped, the date button only shows the not-connected toast.
        root.findViewById(R.id.video_time).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("设备未连接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playbackPlaysPausesSeeksAndGoesFullScreenInline() throws Exception {
        camera.video("DCIM/REC0001.mp4", 20, DAY1);
        openVideos(true);
        // stop_video starts playback; once playing, the duration reads 00:20 and the still
        // thumbnail is gone.
        root.findViewById(R.id.stop_video).performClick();
        until("playing", () -> text(root, R.id.mDurationTextView).equals("00:20")
                && root.findViewById(R.id.video_thumb).getVisibility() == View.GONE);

        SeekBar bar = root.findViewById(R.id.mSeekBar);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        // Touching the bar pauses the player; releasing it at half of max seeks to about 10 s of
        // the 20 and playback goes on.
        seek.onStartTrackingTouch(bar);
        RDPlayer player = ReflectionHelpers.getField(videos, "player");
        assertFalse(player.isPlaying());
        bar.setProgress(bar.getMax() / 2);
        seek.onStopTrackingTouch(bar);
        // A position from 00:10 up to but not including 00:13 allows for the time playback runs
        // before the check.
        until("seeked", () -> time().compareTo("00:10") >= 0 && time().compareTo("00:13") < 0);
        assertTrue(player.isPlaying());

        try (Events events = new Events()) {
            // The inline full-screen button posts a preview event carrying true, makes the video
            // area fill its parent and hides the parent fragment's title.
            root.findViewById(R.id.video_full).performClick();
            assertEquals(true, events.next(AppConfig.INSTANCE.getPreviewCode()).getData());
        }
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.findViewById(R.id.video_main).getLayoutParams().height);
        assertEquals(View.GONE, videos.getParentFragment().getView().findViewById(R.id.tv_title).getVisibility());
    }

    @Test
    public void playbackEndsAndUnplayableFilesAreReported() throws Exception {
        // A playable one-second video and an older file that will not play.
        camera.video("DCIM/REC0001.mp4", 1, DAY1);
        camera.bytes("DCIM/BAD0001.mp4", 1000, DAY1 - 60);
        openVideos(true);
        root.findViewById(R.id.stop_video).performClick();
        until("played", () -> text(root, R.id.mDurationTextView).equals("00:01"));
        // When playback ends, the thumbnail and the play button come back.
        until("ended", () -> root.findViewById(R.id.video_thumb).getVisibility() == View.VISIBLE
                && root.findViewById(R.id.stop_video).getVisibility() == View.VISIBLE);

        strip().getChildAt(1).findViewById(R.id.iv_video_thumb).performClick();
        until("second selected", () -> text(root, R.id.tv_video_time).equals(clock(DAY1 - 60)));
        root.findViewById(R.id.stop_video).performClick();
        // Playing the broken file shows a failure toast with its HTTP path and leaves the play
        // button visible.
        until("failure", () -> ("打开视频地址失败:http://192.168.40.1/DCIM/DCIM/BAD0001.mp4").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, root.findViewById(R.id.stop_video).getVisibility());
    }

    @Test
    public void theFormerSelectionsLateThumbnailLeavesTheShownOne() throws Exception {
        // The newer file does not play, so its thumbnail never arrives. The request for it gets
        // 500 ms to be made before the second row is picked.
        camera.bytes("DCIM/BAD0001.mp4", 1000, DAY1);
        camera.video("DCIM/REC0001.mp4", 1, DAY1 - 60);
        openVideos(true);
        long asked = System.currentTimeMillis() + 500;
        until("first thumbnail asked", () -> System.currentTimeMillis() > asked);
        strip().getChildAt(1).findViewById(R.id.iv_video_thumb).performClick();
        until("second shown", () -> picture(root.findViewById(R.id.video_thumb)) != null);
        // The first one's thumbnail never comes; its wait gives up after about 5.5 s.
        long gaveUp = System.currentTimeMillis() + 6000;
        until("first gave up", () -> System.currentTimeMillis() > gaveUp);
        // The first file's late give-up must not clear the second file's picture.
        assertNotNull(picture(root.findViewById(R.id.video_thumb)));
    }

    @Test
    public void deletingRemovesTheVideoFromTheCameraAndTheList() throws Exception {
        File first = camera.video("DCIM/REC0001.mp4", 1, DAY1);
        File second = camera.video("DCIM/REC0002.mp4", 1, DAY1 - 60);
        openVideos(true);
        // Once confirmed, deleting removes the selected file from the card at once, and the list
        // then selects the next file.
        root.findViewById(R.id.video_del).performClick();
        confirm();
        assertFalse(first.exists());
        until("next selected", () -> strip().getChildCount() == 1 && shown(0).equals("REC0002.mp4")
                && text(root, R.id.tv_video_time).equals(clock(DAY1 - 60)));

        root.findViewById(R.id.video_del).performClick();
        confirm();
        assertFalse(second.exists());
        // Deleting the last file leaves the empty note.
        until("empty note", () -> root.findViewById(R.id.tv_null).getVisibility() == View.VISIBLE);
    }

    /** The percent the download row shows, or -1 without a row. */
    private int percent() {
        RecyclerView rows = root.findViewById(R.id.mRecyclerView);
        // Reads the first row's percent text; for example "42%" gives 42.
        return rows.getChildCount() == 0 ? -1 : Integer.parseInt(text(rows.getChildAt(0), R.id.tv_proass).replace("%", ""));
    }

    @Test
    public void downloadShowsItsProgressThenTheVideoIsInTheAlbum() throws Exception {
        // 32 MB makes the download last long enough for a value between 0 and 100 to be seen.
        File big = camera.bytes("DCIM/BIG0001.mp4", 32_000_000, DAY1);
        openVideos(true);
        root.findViewById(R.id.video_download).performClick();
        until("progress", () -> percent() > 0 && percent() < 100);
        View row = ((RecyclerView) root.findViewById(R.id.mRecyclerView)).getChildAt(0);
        // The size text is downloaded/total, and the total part equals formatSize of the file
        // size.
        String[] sizes = text(row, R.id.tv_size).split("/");
        assertEquals(StringUtils.formatSize(32_000_000), sizes[1]);
        assertTrue(text(row, R.id.file_speek).matches("[0-9.]+MB/s"));

        // The row goes away at the end, and the finished video is opened with ACTION_VIEW as
        // video/mp4.
        until("done", () -> percent() == -1);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("video/mp4", open.getType());
        // The row goes at the SDK's last callback; the job stores the video after that.
        VideoFileStore store = new VideoFileStore(home);
        until("stored", () -> {
            // Records are keyed by file time, so DAY1 finds this video.
            VideoAmbaFile record = store.loadById(DAY1);
            return record != null && record.getDownload();
        });
        VideoAmbaFile stored = store.loadById(DAY1);
        // The stored local path leads to a file of the same length as the one on the card.
        assertEquals(big.length(), new File(stored.getLocationFileThumb()).length());
        until("buttons", () -> root.findViewById(R.id.stop_video).getVisibility() == View.VISIBLE);
        // A downloaded video shows the play button but no download button.
        assertEquals(View.GONE, root.findViewById(R.id.video_download).getVisibility());

        ((RadioButton) videos.getParentFragment().getView().findViewById(R.id.rb_Album)).setChecked(true);
        // The album then lays out two children, and the first name view in it is the downloaded
        // video.
        until("album", () -> FileTab.shown(home) instanceof AlbumFragment
                && ((RecyclerView) FileTab.shown(home).getView().findViewById(R.id.mRecyclerView)).getChildCount() == 2);
        assertEquals("BIG0001.mp4", text(FileTab.shown(home).getView(), R.id.iv_name));
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void withAnotherFileQueuedTheDownloadShowsOnItsOwnRowAndOpensItsOwnFile() throws Exception {
        camera.bytes("DCIM/BIG0001.mp4", 32_000_000, DAY1);
        openVideos(true);
        JobManager jobs = JobQueueManager.Companion.getInstance().getJobManager();
        // With the job manager stopped, the download stays queued while a second file is added to
        // the adapter; starting it again lets the first download run.
        jobs.stop();
        root.findViewById(R.id.video_download).performClick();
        VideoAmbaFile queued = new VideoAmbaFile();
        queued.setFileName("REC0002.mp4");
        queued.setFilePath("/tmp/SD0/DCIM/REC0002.mp4");
        queued.setFileTime(DAY2);
        FileVideoDownloadAdapter downloads = ((kotlin.Lazy<FileVideoDownloadAdapter>) ReflectionHelpers.getField(videos, "downloadAdapter$delegate")).getValue();
        downloads.addVideo(queued);
        downloads.notifyDataSetChanged();
        RecyclerView rows = root.findViewById(R.id.mRecyclerView);
        until("both rows", () -> rows.getChildCount() == 2);
        jobs.start();
        until("progress on the first row", () -> percent() > 0);
        // Only the queued row is left afterwards, and the file opened is the downloaded one, not
        // the file whose row now sits at position 0.
        until("done", () -> rows.getChildCount() == 1 && text(rows.getChildAt(0), R.id.tv_name).equals("REC0002.mp4"));
        Intent open = shadowOf(home).getNextStartedActivity();
        assertTrue(open.getData().toString().endsWith(DAY1 + "_BIG0001.mp4"));
    }

    @Test
    public void aDownloadedVideoIsNotOpenedAgainWhenTheAlbumDownloadsAPhoto() throws Exception {
        camera.bytes("DCIM/BIG0001.mp4", 32_000_000, DAY1);
        // A photo dated DAY2 that the album will download.
        FileTab.jpg(new File(camera.card, "DCIM/IMG0001.jpg"), DAY2);
        openVideos(true);
        root.findViewById(R.id.video_download).performClick();
        // Takes the video's open intent off the list; after the album downloads and shows the
        // photo, no further start may be found.
        until("opened", () -> shadowOf(home).getNextStartedActivity() != null);
        ((RadioButton) videos.getParentFragment().getView().findViewById(R.id.rb_Album)).setChecked(true);
        until("photo downloaded", () -> new File(FileUtils.getDownloadDir(home), DAY2 + "_IMG0001.jpg").isFile());
        until("photo shown", () -> {
            RecyclerView album = FileTab.shown(home) instanceof AlbumFragment ? FileTab.shown(home).getView().findViewById(R.id.mRecyclerView) : null;
            for (int i = 0; album != null && i < album.getChildCount(); i++) {
                View photo = album.getChildAt(i).findViewById(R.id.iv_image);
                if (photo != null && text(album.getChildAt(i), R.id.iv_name).equals("IMG0001.jpg") && picture(photo) != null) {
                    return true;
                }
            }
            return false;
        });
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void cancelledOrRefusedDownloadsLetTheNextOneStart() throws Exception {
        File big = camera.bytes("DCIM/BIG0001.mp4", 32_000_000, DAY1);
        openVideos(true);
        root.findViewById(R.id.video_download).performClick();
        until("progress", () -> percent() > 0);
        ((RecyclerView) root.findViewById(R.id.mRecyclerView)).getChildAt(0).findViewById(R.id.iv_download).performClick();
        confirm();
        until("cancelled", () -> percent() == -1);
        File local = new File(FileUtils.getDownloadDir(home), DAY1 + "_BIG0001.mp4");
        // The row goes at the SDK's cancel callback; the job deletes the partial file after that.
        until("partial file deleted", () -> !local.exists());

        // With the card file gone, the next download is refused: no row stays and the play button
        // returns.
        big.delete();
        root.findViewById(R.id.video_download).performClick();
        until("refused", () -> percent() == -1 && root.findViewById(R.id.stop_video).getVisibility() == View.VISIBLE);
        // Writing the file back lets a new download start and finish, so neither the cancel nor
        // the refusal blocks the queue.
        camera.bytes("DCIM/BIG0001.mp4", 32_000_000, DAY1);
        root.findViewById(R.id.video_download).performClick();
        until("accepted", () -> percent() > 0);
        until("done", () -> percent() == -1);
        assertTrue(local.isFile());
    }

    @Test
    public void fullScreenPlaysOnAndHandsItsPositionBack() throws Exception {
        camera.video("DCIM/REC0001.mp4", 20, DAY1);
        openVideos(true);
        root.findViewById(R.id.stop_video).performClick();
        // The time handed on is the seek bar's, duration × progress / max, not the clock text.
        SeekBar bar = root.findViewById(R.id.mSeekBar);
        RDPlayer inline = ReflectionHelpers.getField(videos, "player");
        // Waits until the bar stands at 1 s or more; for example a duration of 20 with progress 5
        // of 100 gives 1.
        until("playing", () -> inline.getDuration() * bar.getProgress() / bar.getMax() >= 1);
        root.findViewById(R.id.iv_full).performClick();

        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(FullScreenActivity.class.getName(), started.intent.getComponent().getClassName());
        // The full-screen intent carries the HTTP path and the start time as a double.
        assertEquals("http://192.168.40.1/DCIM/DCIM/REC0001.mp4", started.intent.getStringExtra(AppConfig.INSTANCE.getPathKey()));
        double from = started.intent.getDoubleExtra("time", 0);
        assertTrue(from >= 1);
        Activity full = Robolectric.buildActivity(FullScreenActivity.class, started.intent).setup().get();
        FileTab.surface(full.findViewById(R.id.mVideoView));
        SeekBar fullBar = full.findViewById(R.id.mSeekBar);
        RDPlayer fullPlayer = ReflectionHelpers.getField(full, "player");
        // Full screen resumes from that time and must play at least one more second before its own
        // button closes it.
        until("full screen plays on", () -> fullPlayer.getDuration() * fullBar.getProgress() / fullBar.getMax() >= from + 1);
        full.findViewById(R.id.iv_full).performClick();
        assertTrue(full.isFinishing());
        Intent result = shadowOf(full).getResultIntent();
        // Its result carries the later position.
        double back = result.getDoubleExtra("time", 0);
        assertTrue(back >= from + 1);

        // Handing the result back to home makes the inline player resume from that position.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, result);
        // formatTime of the returned seconds gives the mm:ss text that the inline clock must
        // reach.
        String resumed = StringUtils.formatTime(back);
        until("inline resumes there", () -> root.findViewById(R.id.video_thumb).getVisibility() == View.GONE
                && time().compareTo(resumed) >= 0);
    }
}
