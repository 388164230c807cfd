/*
 * Tests the two camera services. DeviceInitService connects to the camera, sets up recording,
 * posts the settings event and starts NetUidvrService. NetUidvrService posts what it finds on each
 * beat. setUp stops the shared AmbaSDK and creates a fresh CameraFixture, so each test begins with
 * no session. Events collects posted events by code, and tearDown closes it and unplugs the
 * fixture. The heartbeat tests set the ssid_conne preference and start the session before creating
 * the service.
 */
package com.ralvelix.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.evvalia.ambasdk.AmbaSDK;
import com.ralvelix.app.CameraFixture;
import com.ralvelix.app.Events;
import com.ralvelix.app.config.AppConfig;
import com.ralvelix.app.database.VideoFileStore;
import com.ralvelix.app.entity.VideoAmbaFile;
import com.ralvelix.app.util.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CameraConnectionTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final AmbaSDK sdk = AmbaSDK.getInstance();
    private final Events events = new Events();
    private CameraFixture camera;

    @Before
    public void setUp() throws Exception {
        sdk.stop();
        camera = new CameraFixture(temp.newFolder("card"));
    }

    @After
    public void tearDown() {
        events.close();
        CameraFixture.unplug();
    }

    @Test
    public void connectStartsRecordingPostsSettingsAndStartsHeartbeat() throws Exception {
        DeviceInitService service = Robolectric.buildService(DeviceInitService.class).create().get();
        // Calling onHandleIntent directly runs the connect work on the test thread, so its results
        // can be asserted right after.
        service.onHandleIntent(new Intent());

        assertTrue(sdk.isRunning());
        assertEquals(3, sdk.getDeviceStatus());
        assertEquals(true, events.next(AppConfig.INSTANCE.getSettingsCode()).getData());
        Intent started = shadowOf(service).getNextStartedService();
        // The started intent names NetUidvrService, the heartbeat started only after a successful
        // connect.
        assertEquals(NetUidvrService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void noCameraPostsTheFailureAndStartsNothing() throws Exception {
        CameraFixture.unplug();
        DeviceInitService service = Robolectric.buildService(DeviceInitService.class).create().get();
        service.onHandleIntent(new Intent());

        // With the camera unplugged, the param-code event carries null and no service is started.
        assertNull(events.next(AppConfig.INSTANCE.getParamCode()).getData());
        assertNull(shadowOf(service).getNextStartedService());
    }

    @Test
    public void connectWithoutCardLeavesTheCameraNotRecording() throws Exception {
        System.setProperty("camera.card", temp.getRoot() + "/missing");
        DeviceInitService service = Robolectric.buildService(DeviceInitService.class).create().get();
        service.onHandleIntent(new Intent());

        // With camera.card pointing at a missing folder, the connect leaves status 1 and
        // camera_cardstatus card_removed, and no media is listed.
        assertEquals(1, sdk.getDeviceStatus());
        assertEquals("card_removed", sdk.getSettingItem("camera_cardstatus"));
        assertTrue(sdk.listAllMediaFiles().isEmpty());
    }

    @Test
    public void heartbeatRestartedWithoutAnIntentKeepsRunning() {
        ServiceController<NetUidvrService> controller = Robolectric.buildService(NetUidvrService.class).create();
        try {
            // A sticky restart passes a null intent. The service must accept it and return
            // START_STICKY. destroy runs in finally so a failed assert does not leave the service
            // alive.
            assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1));
        } finally {
            controller.destroy();
        }
    }

    @Test
    public void heartbeatReleasesTheStoreWhenDestroyed() {
        VideoFileStore store = new VideoFileStore(RuntimeEnvironment.getApplication());
        VideoAmbaFile file = new VideoAmbaFile();
        file.setFileTime(1_700_000_000L);
        file.setFileName("IMG0001.jpg");
        file.setFilePath("/tmp/SD0/DCIM/IMG0001.jpg");
        store.insert(file);
        VideoAmbaFile cached = store.loadById(1_700_000_000L);

        Robolectric.buildService(NetUidvrService.class).create().destroy();
        // After the service is destroyed, loadById returns a different instance from the one
        // loaded before, so destroying the service releases the store's cached objects.
        assertNotSame(cached, store.loadById(1_700_000_000L));
    }

    /**
     * heartbeat creates the service, returns the data of the first record-stop event as a map and
     * destroys the service even if waiting fails.
     */
    private Map<?, ?> heartbeat() throws Exception {
        ServiceController<NetUidvrService> controller = Robolectric.buildService(NetUidvrService.class).create();
        try {
            return (Map<?, ?>) events.next(AppConfig.INSTANCE.getRecordStopCode()).getData();
        } finally {
            controller.destroy();
        }
    }

    @Test
    public void heartbeatReportsTheCameraClockOnlyWhenItDriftsOverAMinute() throws Exception {
        PreferenceHelper.put(RuntimeEnvironment.getApplication(), "ssid_conne", true);
        sdk.startWithIp("camera", "phone");

        // With the clocks matching, the map is empty. Setting camera_clock_offset to -90 makes it
        // carry deviceTime.
        assertTrue(heartbeat().isEmpty());
        camera.setting("camera_clock_offset", "-90");
        assertNotNull(heartbeat().get("deviceTime"));
    }

    @Test
    public void heartbeatPostsTheFaultOnSilenceAndStopsWithTheSdk() throws Exception {
        PreferenceHelper.put(RuntimeEnvironment.getApplication(), "ssid_conne", true);
        sdk.startWithIp("camera", "phone");
        // Unplugging after the session started makes the beat post null under the param code.
        // After sdk.stop, the next service posts 0 and stops itself.
        CameraFixture.unplug();
        ServiceController<NetUidvrService> controller = Robolectric.buildService(NetUidvrService.class).create();
        assertNull(events.next(AppConfig.INSTANCE.getParamCode()).getData());
        controller.destroy();

        sdk.stop();
        controller = Robolectric.buildService(NetUidvrService.class).create();
        assertEquals(0, events.next(AppConfig.INSTANCE.getParamCode()).getData());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
