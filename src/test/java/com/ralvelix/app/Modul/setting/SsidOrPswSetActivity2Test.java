/*
 * Tests of the second SSID/password screen, which edits wifi_essid and sta_password. open seeds
 * both values in the camera fixture, taps the row and waits until the password field shows the
 * seeded value. Both tests fill and submit the fields with the save helper from
 * SsidOrPswSetActivityTest.
 */
package com.ralvelix.app.Modul.setting;

import static com.ralvelix.app.Modul.setting.SetTab.await;
import static com.ralvelix.app.Modul.setting.SsidOrPswSetActivityTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioButton;

import com.evvalia.ambasdk.AmbaSDK;
import com.ralvelix.app.CameraFixture;
import com.ralvelix.app.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SsidOrPswSetActivity2Test {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final AmbaSDK sdk = AmbaSDK.getInstance();

    @After
    public void tearDown() {
        CameraFixture.unplug();
    }

    private SsidOrPswSetActivity2 open(SetTab app) throws Exception {
        app.camera.setting("wifi_essid", "HomeNet");
        app.camera.setting("sta_password", "secret");
        SsidOrPswSetActivity2 screen = app.open(R.id.ll_ssid_psw2, SsidOrPswSetActivity2.class);
        // Waiting for the seeded password ensures later setText calls land after the screen has
        // filled its fields.
        await(() -> "secret".contentEquals(((EditText) screen.findViewById(R.id.tv_psw)).getText()));
        return screen;
    }

    @Test
    public void writesStationNameAndPassword() throws Exception {
        SetTab app = new SetTab(temp.newFolder("card"), true);
        SsidOrPswSetActivity2 screen = open(app);
        save(screen, "Office", "pass word");
        // Save leaves a dialog on screen, and confirm taps its positive button. The test then
        // waits for the screen to finish before reading both settings back. It also expects
        // HomeActivity to be back on its rd_home tab.
        SetTab.confirm();
        await(screen::isFinishing);
        assertEquals("Office", sdk.getSettingItem("wifi_essid"));
        assertEquals("pass word", sdk.getSettingItem("sta_password"));
        assertTrue(((RadioButton) app.home.findViewById(R.id.rd_home)).isChecked());
    }

    @Test
    public void saveChecksEachRuleBeforeAsking() throws Exception {
        SsidOrPswSetActivity2 screen = open(new SetTab(temp.newFolder("card"), true));
        // Each call changes one input from the seeded pair, so each toast shows a single rule. The
        // unchanged pair gives one toast, an empty SSID another and an empty password a third.
        assertEquals("设置一样，无需修改", save(screen, "HomeNet", "secret"));
        assertEquals("请输入STA模式的SSID", save(screen, "", "secret"));
        assertEquals("请输入STA模式的密码", save(screen, "HomeNet", ""));
    }
}
