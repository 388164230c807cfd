package com.ralvelix.app.Modul.setting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioButton;

import com.evvalia.ambasdk.AmbaSDK;
import com.ralvelix.app.CameraFixture;
import com.ralvelix.app.Modul.HomeActivity;
import com.ralvelix.app.R;
import com.ralvelix.app.service.DeviceInitService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Drives the app from HomeActivity to its Set tab and the screens it opens. */
final class SetTab {
    final CameraFixture camera;
    final HomeActivity home;
    final ActivityController<HomeActivity> controller;

    /** Starts HomeActivity and runs the connect service it starts (a camera answers if plugged). */
    SetTab(File card, boolean connect) throws Exception {
        // The host's fake view animations would run Home's endless blinking in every idle().
        ShadowView.setUseRealViewAnimations(true);
        AmbaSDK.getInstance().stop();
        camera = new CameraFixture(card);
        if (!connect) {
            CameraFixture.unplug();
        }
        Application app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        Intent service = shadowOf(app).getNextStartedService();
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(DeviceInitService.class, service).create().get(),
                "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, service));
        tab();
    }

    /** The Set tab's view, shown again when it was left. */
    View tab() {
        ((RadioButton) home.findViewById(R.id.rd_set)).setChecked(true);
        idle();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SetFragment) {
                return fragment.getView();
            }
        }
        return null;
    }

    /** Taps a row of the Set tab and opens the screen it starts, if any. */
    <T extends Activity> T open(int row, Class<T> screen) {
        tab().findViewById(row).performClick();
        idle();
        Intent intent = shadowOf(home).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 5 s for work the screens do on their threads. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the confirm button of the dialog on screen. */
    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        idle();
    }
}
