/*
 * Tests VideoSyncHelper against a fixture card holding one DCIM video, one DCIM photo and one
 * EVENT video. The sdk session is started over that card and the VideoFileStore is emptied in
 * setUp. listDeviceVideos returns videos from the camera. syncPhotos merges the camera's photos
 * into the store and returns the photos it lists.
 */
package com.ralvelix.app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvalia.ambasdk.AmbaSDK;
import com.ralvelix.app.CameraFixture;
import com.ralvelix.app.database.VideoFileStore;
import com.ralvelix.app.entity.VideoAmbaFile;
import com.ralvelix.app.util.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceFilesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final AmbaSDK sdk = AmbaSDK.getInstance();
    private CameraFixture camera;
    private VideoFileStore store;

    @Before
    public void setUp() throws Exception {
        camera = new CameraFixture(temp.newFolder("card"));
        // The numbers are the file size and time that listing reports back. For example,
        // REC0001.mp4 comes back with size 1000 and the dir time of 1_700_000_000.
        camera.bytes("DCIM/100MEDIA/REC0001.mp4", 1000, 1_700_000_000L);
        camera.bytes("DCIM/100MEDIA/IMG0001.JPG", 300, 1_700_000_100L);
        camera.bytes("EVENT/EVT0001.MP4", 500, 1_700_000_200L);
        sdk.startWithIp("camera", "phone");
        store = new VideoFileStore(RuntimeEnvironment.getApplication());
        store.deleteAll();
    }

    @After
    public void tearDown() {
        CameraFixture.unplug();
    }

    @Test
    public void listsMediaAndEventVideosAfterStoppingTheRecording() {
        sdk.startDeviceRecord();
        List<VideoAmbaFile> videos = VideoSyncHelper.listDeviceVideos();

        // Listing after startDeviceRecord must leave the device out of status 3, the status
        // asserted after a connect in CameraConnectionTest.
        assertTrue(sdk.getDeviceStatus() != 3);
        // The JPG is left out. The DCIM video comes first with type 0 and a /tmp/SD0/ path, and
        // the EVENT video follows with type 1.
        assertEquals(2, videos.size());
        VideoAmbaFile media = videos.get(0);
        assertEquals(0, media.getFileType());
        assertEquals("/tmp/SD0/DCIM/100MEDIA/REC0001.mp4", media.getFilePath());
        assertEquals(1000, media.getFileSize());
        assertEquals(StringUtils.toDirTime(1_700_000_000L), media.getFileDirTime());
        assertEquals("EVT0001.MP4", videos.get(1).getFileName());
        assertEquals(1, videos.get(1).getFileType());
    }

    @Test
    public void photosAreMergedIntoTheStoreOnce() throws Exception {
        List<VideoAmbaFile> photos = VideoSyncHelper.syncPhotos(store);
        assertEquals(1, photos.size());
        assertEquals("IMG0001.JPG", photos.get(0).getFileName());
        assertEquals(2, photos.get(0).getFileType());

        // A second photo with a lowercase .jpg extension is also picked up. A store total of 2
        // shows the first photo was not inserted twice.
        camera.bytes("DCIM/100MEDIA/IMG0002.jpg", 300, 1_700_000_300L);
        assertEquals(2, VideoSyncHelper.syncPhotos(store).size());
        assertEquals(2, store.queryFiles().size());
    }

    @Test
    public void noCardOrNoSessionListsNothing() throws Exception {
        VideoSyncHelper.syncPhotos(store);
        // Pointing camera.card at a folder that does not exist makes listing empty. So does
        // stopping the session.
        System.setProperty("camera.card", temp.getRoot() + "/missing");
        assertTrue(VideoSyncHelper.listDeviceVideos().isEmpty());
        sdk.stop();
        assertTrue(VideoSyncHelper.listDeviceVideos().isEmpty());
        // Without the camera, a stored photo whose local copy is missing is left out.
        assertTrue(VideoSyncHelper.syncPhotos(store).isEmpty());
        // The empty result did not delete the row stored by the first sync.
        assertEquals(1, store.queryFiles().size());
    }
}
