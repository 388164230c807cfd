/*
 * Robolectric tests of VideoView: stopping its render thread must not hang, and removing the view
 * from its window must release its texture and surface while leaving it ready for a new texture.
 */
package com.evvalia.player.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void stopRenderThreadWhileTheThreadWaitsForItsTextureReturns() throws Exception {
        VideoView view = new VideoView(activity);
        view.startRenderThread();
        // The sleep only gives the thread time to start waiting; the test depends on that timing.
        Thread.sleep(200); // the render thread now polls for the view's texture
        // Stopped from another thread so a hang shows as a live thread after the five-second join.
        Thread stopper = new Thread(view::stopRenderThread);
        stopper.start();
        stopper.join(5000);
        assertFalse("stopRenderThread still waits for the render thread", stopper.isAlive());
    }

    @Test
    public void aDestroyedTextureIsReleasedWithItsSurfaceAndTheNextOneGetsItsOwn() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        VideoView view = new VideoView(activity);
        root.addView(view);
        boolean[] released = new boolean[1];
        // The subclass records whether the view released the texture it was given.
        view.setSurfaceTexture(new SurfaceTexture(1) {
            @Override
            public void release() {
                released[0] = true;
                super.release();
            }
        });
        Surface first = view.getSurface();

        root.removeView(view);
        assertTrue("texture released", released[0]);
        assertFalse("surface released", first.isValid());

        SurfaceTexture second = new SurfaceTexture(2);
        view.setSurfaceTexture(second);
        // The view's new surface must wrap the second texture, not keep the released one.
        assertSame(second, shadowOf(view.getSurface()).getSurfaceTexture());
    }
}
