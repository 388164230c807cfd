/*
 * Destroying the renderer and then drawing a frame must return quietly; with no assertion, any
 * exception thrown fails the test.
 */
package com.evvalia.player.decodevideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class STextureRenderTest {
    @Test
    public void drawFrameAfterDestroyDrawsNothing() {
        STextureRender render = new STextureRender(1280, 720);
        render.surfaceCreated();
        render.initFilter();
        render.destroy();
        render.drawFrame(null, true);
    }
}
