/*
 * Robolectric tests that drive four player classes through their private callbacks by reflection,
 * checking two things: closing a player during a PCM write keeps the audio track until the write
 * ends, and video packets too large for the codec do not use up its input buffers. A third check
 * makes the audio track fail to start and expects close still to return. ShadowAudioTrack state is
 * static, so each test that changes it undoes it in tearDown or a finally block.
 */
package com.evvalia.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;

import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.evvalia.player.view.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

/**
 * The player classes' Java halves, called as their native library (which can't be had here) calls
 * them: PCM, packets and frames arrive through their private callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLibraryTest {
    /** Robolectric's codec has 10 input buffers of 512 bytes: a larger packet does not fit. */
    private static final byte[] LARGE = new byte[600], PLAIN = new byte[100];

    @After
    public void tearDown() {
        ShadowAudioTrack.enableIllegalStateOnPlay(false);
    }

    @Test
    public void a1sCloseFilesWaitsForAnAudioWrite() throws Exception {
        A1SPlayer player = new A1SPlayer();
        assertTrackKeptDuringWrite(player, player::closeFiles);
    }

    @Test
    public void ffCloseFileWaitsForAnAudioWrite() throws Exception {
        FFPlayer player = new FFPlayer(FFPlayer.FFPLAYER_TAG_DEFAULT);
        assertTrackKeptDuringWrite(player, player::closeFile);
    }

    @Test
    public void rdAudioLockIsFreedWhenTheTrackFailsToStart() throws Exception {
        RDPlayer player = new RDPlayer();
        ShadowAudioTrack.enableIllegalStateOnPlay(true);
        // setVolume is expected to start the track, which the shadow now makes throw; whatever
        // audio lock it took must be released on the way out.
        assertThrows(IllegalStateException.class, () -> player.setVolume(0.5f));
        // close runs on a daemon thread so that a deadlock shows as a live thread after five
        // seconds instead of hanging the run.
        Thread close = new Thread(player::close);
        close.setDaemon(true);
        close.start();
        close.join(5000);
        assertFalse("close waits for the audio lock", close.isAlive());
    }

    @Test
    public void a1sLargePacketsLeaveTheDecoderItsBuffers() {
        A1SPlayer player = new A1SPlayer();
        player.setVideoView(view());
        // Runs after setVideoView, the order playback uses.
        callInstanceMethod(player, "startMediaCodec", from(int.class, 1280), from(int.class, 720));
        assertDecodesAfterLargePackets(data -> callInstanceMethod(player, "decodeMediaCodec",
                        from(byte[].class, data), from(long.class, 0L)),
                () -> callInstanceMethod(player, "renderMediaCodec", from(boolean.class, true)));
    }

    @Test
    public void ffLargePacketsLeaveTheDecoderItsBuffers() {
        FFPlayer player = new FFPlayer(FFPlayer.FFPLAYER_TAG_DEFAULT);
        player.setVideoView(view());
        callInstanceMethod(player, "startMediaCodec", from(int.class, 1280), from(int.class, 720));
        assertDecodesAfterLargePackets(data -> callInstanceMethod(player, "decodeMediaCodec",
                        from(byte[].class, data), from(long.class, 0L)),
                () -> callInstanceMethod(player, "renderMediaCodec", from(boolean.class, true)));
    }

    @Test
    public void playerLargePacketsLeaveTheDecoderItsBuffers() throws Exception {
        Player player = new Player(RuntimeEnvironment.getApplication(), view());
        // The codec a hardware-mode open makes (the stand-in's decode mode is software).
        MediaCodec codec = MediaCodec.createDecoderByType("video/avc");
        codec.configure(MediaFormat.createVideoFormat("video/avc", 1280, 720), null, null, 0);
        codec.start();
        // Both fields are set by hand so decodeVideo and displayVideo see an open hardware codec
        // and its input buffers.
        ReflectionHelpers.setField(player, "mMediaCodec", codec);
        ReflectionHelpers.setField(player, "mMediaCodecInputBuffer", codec.getInputBuffers());
        assertDecodesAfterLargePackets(data -> callInstanceMethod(player, "decodeVideo",
                        from(byte[].class, data), from(long.class, 0L), from(long.class, (long) data.length)),
                () -> callInstanceMethod(player, "displayVideo"));
    }

    private static VideoView view() {
        VideoView view = new VideoView(RuntimeEnvironment.getApplication());
        view.setSurfaceTexture(new SurfaceTexture(0));
        return view;
    }

    /** Each large packet is followed by a render, as in playback; then a plain packet is queued. */
    private static void assertDecodesAfterLargePackets(Function<byte[], Integer> decode, Runnable render) {
        // Ten rounds match the codec's ten input buffers: if each rejected large packet kept its
        // buffer, none would be left for the plain packet.
        for (int i = 0; i < 10; i++) {
            decode.apply(LARGE);
            render.run();
        }
        // A negative index from decode means no input buffer could be had.
        assertTrue("no input buffer left", decode.apply(PLAIN) >= 0);
    }

    /** PCM is written on a native thread; close runs on another while the write is in progress. */
    private static void assertTrackKeptDuringWrite(Object player, Runnable close) throws Exception {
        callInstanceMethod(player, "initAudio", from(int.class, 32000), from(int.class, 1), from(int.class, 1));
        CountDownLatch writing = new CountDownLatch(1), closed = new CountDownLatch(1);
        AtomicBoolean releasedMidWrite = new AtomicBoolean();
        // Runs on the audio thread inside the write: it signals that the write has begun, holds
        // the write open until close finishes or one second passes, then records whether the track
        // was released meanwhile. A close that waits for the write leaves the await to time out
        // with the track still initialized, so the flag stays false; a close that does not wait
        // releases the track first and sets the flag.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            writing.countDown();
            try {
                closed.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
            releasedMidWrite.set(track.getState() == AudioTrack.STATE_UNINITIALIZED);
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            Thread audio = new Thread(() -> callInstanceMethod(player, "onAudioCallback", from(byte[].class, new byte[640])));
            audio.start();
            // The closer starts only once the write is under way, so close overlaps it.
            assertTrue(writing.await(5, TimeUnit.SECONDS));
            Thread closer = new Thread(() -> {
                close.run();
                closed.countDown();
            });
            closer.start();
            audio.join(5000);
            closer.join(5000);
            assertFalse("track released during a write", releasedMidWrite.get());
        } finally {
            // Removed even when an assertion fails, so the listener cannot fire in later tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }
}
