package com.ralvelix.app.Modul.file;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralvelix.app.Modul.HomeActivity;
import com.ralvelix.app.R;
import com.ralvelix.app.config.VideoSyncHelper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Starts the app's home screen against the camera stand-in and drives its File tab. */
final class FileTab {
    private FileTab() {
    }

    /**
     * Lets the app's threads and the main looper run until done, for up to 60 s (a busy machine
     * meets that). Each round runs what is due on the looper, up to 100 tasks, before the next
     * check, so a stream of posts (a download's progress) can't run past the state waited for.
     */
    static void until(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out: " + what);
            }
            Thread.sleep(20);
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            for (int task = 0; task < 100 && !main.isIdle(); task++) {
                main.runOneTask();
            }
        }
    }

    /** The home screen, connected to the camera as the app's own start does when asked. */
    static HomeActivity home(boolean connect) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        if (connect) {
            VideoSyncHelper.initSdk(home);
        }
        return home;
    }

    /** Taps the File tab and returns the sub-tab it then shows. */
    static Fragment open(HomeActivity home) throws InterruptedException {
        ((RadioButton) home.findViewById(R.id.rd_file)).setChecked(true);
        until("file tab", () -> shown(home) != null);
        return shown(home);
    }

    static Fragment shown(HomeActivity home) {
        for (Fragment tab : home.getSupportFragmentManager().getFragments()) {
            if (tab instanceof FileFragment && !tab.isHidden() && tab.getView() != null) {
                Fragment sub = tab.getChildFragmentManager().findFragmentById(R.id.file_content);
                return sub != null && sub.getView() != null ? sub : null;
            }
        }
        return null;
    }

    /** The host's part: the video view's surface becomes available. */
    static void surface(View videoView) {
        SurfaceTexture texture = new SurfaceTexture(0);
        ((TextureView) videoView).setSurfaceTexture(texture);
        ((TextureView.SurfaceTextureListener) videoView).onSurfaceTextureAvailable(texture, 640, 360);
    }

    /** The picture an image view shows, when it is not one of the app's own images. */
    static Bitmap picture(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        return drawable instanceof BitmapDrawable && shadowOf(drawable).getCreatedFromResId() == -1
                ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static File jpg(File file, long seconds) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "jpg", file);
        file.setLastModified(seconds * 1000);
        return file;
    }
}
