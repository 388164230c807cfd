/*
 * Robolectric tests drive the home screen's File tab against a camera fixture whose card is a
 * fresh temporary folder. Each test seeds files on the card or as earlier downloads, starts the
 * home activity, opens the tab and waits with until for the album list to fill, then checks rows,
 * thumbnails, taps, long-press dialogs and deletion. setUp stops the SDK and empties the video
 * file store so no connection or download from an earlier test leaks into the album; tearDown
 * stops the SDK again and unplugs the fixture.
 */
package com.ralvelix.app.Modul.file;

import static com.ralvelix.app.Modul.file.FileTab.jpg;
import static com.ralvelix.app.Modul.file.FileTab.picture;
import static com.ralvelix.app.Modul.file.FileTab.text;
import static com.ralvelix.app.Modul.file.FileTab.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;

import com.evvalia.ambasdk.AmbaSDK;
import com.ralvelix.app.CameraFixture;
import com.ralvelix.app.Modul.HomeActivity;
import com.ralvelix.app.Modul.file.fragment.AlbumFragment;
import com.ralvelix.app.Modul.file.fragment.VideoFragment;
import com.ralvelix.app.Modul.local.LocalShowPictureActivity;
import com.ralvelix.app.Modul.local.LocalVideoActivity;
import com.ralvelix.app.R;
import com.ralvelix.app.config.VideoSyncHelper;
import com.ralvelix.app.database.VideoFileStore;
import com.ralvelix.app.entity.VideoAmbaFile;
import com.ralvelix.app.thread.JobQueueManager;
import com.ralvelix.app.util.FileUtils;
import com.ralvelix.app.util.GalleryUtils;
import com.ralvelix.app.view.CustomJCVideoPlayerStandard;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileTabTest {
    /** Noon (UTC) of three days. */
    private static final long A = 1_699_963_200L, B = 1_702_036_800L, C = 1_710_072_000L;
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * camera.card is the temporary folder, so files written under it are the files the camera
     * lists.
     */
    private CameraFixture camera;

    @Before
    public void setUp() throws Exception {
        // Every test starts disconnected; home(false) depends on that.
        AmbaSDK.getInstance().stop();
        // Removes the records of earlier downloads, which would otherwise show up as album rows.
        new VideoFileStore(RuntimeEnvironment.getApplication()).deleteAll();
        camera = new CameraFixture(temp.newFolder("card"));
    }

    @After
    public void tearDown() {
        AmbaSDK.getInstance().stop();
        CameraFixture.unplug();
    }

    private static RecyclerView list(Fragment album) {
        return album.getView().findViewById(R.id.mRecyclerView);
    }

    /** The album's rows as the adapter binds them: a day's header, then its file names. */
    private static List<String> rows(Fragment album) {
        // Rows are bound into fresh holders instead of read from laid-out children, so positions
        // that would be off screen are still included.
        RecyclerView list = list(album);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            // A header's item view itself has the id tv_time. A file row also contains a tv_time
            // child, which holds its clock time, so its name is read from iv_name instead.
            rows.add(text(holder.itemView, holder.itemView.getId() == R.id.tv_time ? R.id.tv_time : R.id.iv_name));
        }
        return rows;
    }

    private static View item(Fragment album, String name) {
        // Only rows the RecyclerView has laid out are searched. Headers have no iv_name and are
        // skipped. A missing name fails with an AssertionError carrying that name.
        for (int i = 0; i < list(album).getChildCount(); i++) {
            View child = list(album).getChildAt(i);
            if (child.findViewById(R.id.iv_name) != null && text(child, R.id.iv_name).equals(name)) {
                return child;
            }
        }
        throw new AssertionError(name);
    }

    /** A camera file downloaded earlier (a video with the album thumbnail the video tab made). */
    private File downloaded(String name, long time) throws Exception {
        // The record carries the fields the camera's listing would give: name, card path, time and
        // dir time.
        VideoAmbaFile file = new VideoAmbaFile();
        file.setFileName(name);
        file.setFilePath("/tmp/SD0/DCIM/" + name);
        file.setFileTime(time);
        file.setFileDirTime(com.ralvelix.app.util.StringUtils.toDirTime(time));
        // A photo is written to the card with its modified time set to time, marked as type 2 and
        // downloaded; the local path the download returns is used.
        if (name.endsWith(".jpg")) {
            jpg(new File(camera.card, "DCIM/" + name), time);
            file.setFileType(2);
            return new File(VideoSyncHelper.downloadPhoto(RuntimeEnvironment.getApplication(), AmbaSDK.getInstance(), file));
        }
        // A video is put on the card and downloaded. Its album thumbnail is then written by hand
        // as time_stem.jpg in the download dir, e.g. 1702036800_REC0001.jpg for time B.
        camera.video("DCIM/" + name, 1, time);
        VideoSyncHelper.downloadMp4(RuntimeEnvironment.getApplication(), AmbaSDK.getInstance(), file);
        jpg(new File(FileUtils.getDownloadDir(RuntimeEnvironment.getApplication()), time + "_" + FileUtils.stripExtension(name) + ".jpg"), time);
        return new File(file.getLocationFileThumb());
    }

    @Test
    public void tabsOfferTheVideosOnlyWhileConnectedAndReloadWhenShownAgain() throws Exception {
        jpg(new File(camera.card, "DCIM/IMG0001.jpg"), A);
        // Not connected, so only the album is offered and the video button stays hidden.
        HomeActivity home = FileTab.home(false);
        Fragment album = FileTab.open(home);
        View tabs = album.getParentFragment().getView();
        assertTrue(album instanceof AlbumFragment);
        assertTrue(((RadioButton) tabs.findViewById(R.id.rb_Album)).isChecked());
        assertEquals(View.GONE, tabs.findViewById(R.id.rb_Video).getVisibility());

        VideoSyncHelper.initSdk(home);
        ((RadioButton) home.findViewById(R.id.rd_home)).setChecked(true);
        FileTab.open(home);
        // The reload makes a new album fragment. Two rows means one day header and the one photo.
        until("album reloaded", () -> FileTab.shown(home) != album && list(FileTab.shown(home)).getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.rb_Video).getVisibility());
        ((RadioButton) tabs.findViewById(R.id.rb_Video)).setChecked(true);
        until("video tab", () -> FileTab.shown(home) instanceof VideoFragment);
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreensOfferOnlyTheVideos() throws Exception {
        // The large qualifier selects the layout that offers the videos alone.
        HomeActivity home = FileTab.home(true);
        assertTrue(FileTab.open(home) instanceof VideoFragment);
        assertEquals(View.GONE, home.findViewById(R.id.rb_Album).getVisibility());
    }

    @Test
    public void albumListsCardPhotosAndDownloadedVideosByDayNewestFirst() throws Exception {
        // The upper-case .JPG extension is still listed.
        jpg(new File(camera.card, "DCIM/IMG0001.JPG"), A);
        jpg(new File(camera.card, "DCIM/IMG0002.jpg"), B);
        // C + 600 is ten minutes after C on the same day. It shares C's header and sorts above
        // REC0001, whose time is C.
        jpg(new File(camera.card, "DCIM/IMG0003.jpg"), C + 600);
        HomeActivity home = FileTab.home(true);
        downloaded("REC0001.mp4", C);
        Fragment album = FileTab.open(home);
        // 7 = 3 day headers + 3 photos + 1 video.
        until("album", () -> list(album).getAdapter().getItemCount() == 7);

        // Both the expected headers and the app's headers use the default time zone.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(Arrays.asList(day.format(new Date(C * 1000)), "IMG0003.jpg", "REC0001.mp4",
                day.format(new Date(B * 1000)), "IMG0002.jpg", day.format(new Date(A * 1000)), "IMG0001.JPG"), rows(album));
        View photo = item(album, "IMG0003.jpg");
        until("photo shown", () -> picture(photo.findViewById(R.id.iv_image)) != null);
        // Showing the thumbnail downloads the photo into the download dir as seconds_name.
        assertTrue(new File(FileUtils.getDownloadDir(home), (C + 600) + "_IMG0003.jpg").isFile());
        // A file row's tv_time shows the hour and minute of its file time.
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date((C + 600) * 1000)), text(photo, R.id.tv_time));
        View video = item(album, "REC0001.mp4");
        // video_stop is visible on video rows.
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_stop).getVisibility());
        until("video thumbnail", () -> picture(video.findViewById(R.id.iv_image)) != null);
    }

    @Test
    public void photoThumbnailCallbacksEndWithTheirDownloads() throws Exception {
        jpg(new File(camera.card, "DCIM/IMG0001.jpg"), A);
        jpg(new File(camera.card, "DCIM/IMG0002.jpg"), B);
        HomeActivity home = FileTab.home(true);
        Fragment album = FileTab.open(home);
        // 4 children = 2 headers + 2 photos, and both pictures have arrived.
        until("photos shown", () -> list(album).getChildCount() == 4
                && picture(item(album, "IMG0001.jpg").findViewById(R.id.iv_image)) != null
                && picture(item(album, "IMG0002.jpg").findViewById(R.id.iv_image)) != null);
        // The job manager's private callback list is reached through reflection.
        Object jobs = ReflectionHelpers.getField(JobQueueManager.Companion.getInstance().getJobManager(), "jobManagerThread");
        List<?> callbacks = ReflectionHelpers.getField(ReflectionHelpers.getField(jobs, "callbackManager"), "callbacks");
        // Once both downloads have finished, none of their image-load callbacks may still be
        // registered.
        assertFalse(callbacks.stream().anyMatch(c -> c.getClass().getSimpleName().equals("ImageLoadCallback")));
    }

    @Test
    public void albumItemsOpenSaveToTheGalleryAndDelete() throws Exception {
        HomeActivity home = FileTab.home(true);
        File photo = downloaded("IMG0001.jpg", A);
        File mp4 = downloaded("REC0001.mp4", B);
        Fragment album = FileTab.open(home);
        // 4 = a header and a row for each of the two days.
        until("album", () -> list(album).getAdapter().getItemCount() == 4);

        item(album, "REC0001.mp4").performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The started intent is built into the player, whose title and URL come from the record it
        // carries.
        Activity player = Robolectric.buildActivity(LocalVideoActivity.class, intent).setup().get();
        assertEquals("REC0001.mp4", text(player.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("file://" + mp4, ((CustomJCVideoPlayerStandard) player.findViewById(R.id.videoPlayerView)).url);

        item(album, "IMG0001.jpg").performClick();
        intent = shadowOf(home).getNextStartedActivity();
        assertEquals(LocalShowPictureActivity.class.getName(), intent.getComponent().getClassName());
        // The picture activity shows the downloaded photo.
        assertNotNull(picture(Robolectric.buildActivity(LocalShowPictureActivity.class, intent).setup().get().findViewById(R.id.iv)));

        item(album, "IMG0001.jpg").performLongClick();
        // btn_m saves the item into GalleryUtils' private albumDir under the same name. The copy
        // must be byte-identical.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_m).performClick();
        File saved = new File((String) ReflectionHelpers.getStaticField(GalleryUtils.class, "albumDir"), photo.getName());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(saved.toPath()));

        item(album, "REC0001.mp4").performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        // The photo's header and row remain. The record keyed by B is also gone, together with the
        // local file and the card's copy.
        until("video gone", () -> list(album).getAdapter().getItemCount() == 2);
        assertNull(new VideoFileStore(home).loadById(B));
        assertFalse(mp4.exists());
        assertFalse(new File(camera.card, "DCIM/REC0001.mp4").exists());
    }

    @Test
    public void aPhotoNotFetchedYetOpensWithoutAPicture() throws Exception {
        // The record was never downloaded, and the card has no such file.
        VideoAmbaFile file = new VideoAmbaFile();
        file.setFileName("IMG0001.jpg");
        file.setFilePath("/tmp/SD0/DCIM/IMG0001.jpg");
        file.setFileTime(A);
        Activity shown = Robolectric.buildActivity(LocalShowPictureActivity.class, new Intent().putExtra("file", file)).setup().get();
        // picture also returns null for the app's own images, so a placeholder may be shown.
        assertNull(picture(shown.findViewById(R.id.iv)));
    }

    @Test
    public void savingAVideoCopiesItsDownloadedFile() throws Exception {
        HomeActivity home = FileTab.home(true);
        File mp4 = downloaded("REC0001.mp4", B);
        Fragment album = FileTab.open(home);
        until("album", () -> list(album).getAdapter().getItemCount() == 2);

        item(album, "REC0001.mp4").performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_m).performClick();
        File saved = new File((String) ReflectionHelpers.getStaticField(GalleryUtils.class, "albumDir"), mp4.getName());
        assertArrayEquals(Files.readAllBytes(mp4.toPath()), Files.readAllBytes(saved.toPath()));
        // Runs the main looper's pending work, so the message posted after saving is shown before
        // it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The exact text the app shows once the copy is in the gallery.
        assertEquals("已储存到手机相册", ShadowToast.getTextOfLatestToast());
    }
}
