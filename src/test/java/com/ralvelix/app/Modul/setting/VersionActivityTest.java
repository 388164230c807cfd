/*
 * Opens the version screen after seeding fw_version and waits until the firmware field shows it,
 * since that text is filled after a read. It then checks the date, hardware and app version fields
 * against fixed texts. None of these three are seeded by the test, so they come from the fixture's
 * and the app's own values.
 */
package com.ralvelix.app.Modul.setting;

import static com.ralvelix.app.Modul.setting.SetTab.await;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.ralvelix.app.CameraFixture;
import com.ralvelix.app.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void tearDown() {
        CameraFixture.unplug();
    }

    @Test
    public void showsTheCameraVersionsAndTheAppVersion() throws Exception {
        SetTab app = new SetTab(temp.newFolder("card"), true);
        app.camera.setting("fw_version", "V2.3.4");
        VersionActivity screen = app.open(R.id.ll_verction, VersionActivity.class);
        TextView firmware = screen.findViewById(R.id.tv_rj);
        // The firmware field is filled asynchronously. The other fields are asserted only after it
        // matches, so the screen's read has completed.
        await(() -> "V2.3.4".contentEquals(firmware.getText()));
        assertEquals("2026-01-01", ((TextView) screen.findViewById(R.id.tv_rq)).getText().toString());
        assertEquals("HW1.0", ((TextView) screen.findViewById(R.id.tv_yj)).getText().toString());
        assertEquals("1.0", ((TextView) screen.findViewById(R.id.tv_appVersion)).getText().toString());
    }
}
