/*
 * Stand-in for the native "Player" library behind RDPlayer, which can't be had here. It plays the
 * camera's streams without a network connection: the live view (rtsp://<camera>/live) opens while
 * the camera has a card (standin.camera.CameraCard), has no duration and plays until closed; a card
 * file as the app asks for it (http://<camera>/DCIM/<rest> is the card's /tmp/SD0/<rest>) opens when
 * it is an MP4 on the card and plays for its real duration. It decodes and draws no frames (a plain
 * stand-in for a renderer) and reports itself as a hardware decoder, so RDPlayer starts no software
 * render thread. Like a real player it reports from its own thread: opened 0, failed 1 and closed 2
 * through onFileOpenCallback, and began 0, playing 4 (time, duration) and ended 1 through
 * onPlayCallback. Times are in seconds, as the app formats them.
 */
package standin.player;

import android.util.Log;
import android.view.Surface;

import com.evvalia.player.RDPlayer;

import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.URI;
import java.util.concurrent.atomic.AtomicLong;

import standin.camera.CameraCard;

@Implements(value = RDPlayer.class, isInAndroidSdk = false)
public class ShadowRDPlayer {
    /** The camera's address in the URLs the app builds; nothing connects to it. */
    private static final String CAMERA_HOST = "192.168.40.1";
    private static final String LIVE_PATH = "/live";
    /** The camera serves its card's /tmp/SD0 folder under this path. */
    private static final String CARD_PATH = "/DCIM/";
    private static final long TICK_MS = 100;

    private static final AtomicLong handles = new AtomicLong();

    @RealObject
    private RDPlayer player;

    /** The open stream, or null. Guarded by this. */
    private Stream stream;
    /** A seek made while nothing is open, applied at the next open; -1 for none. */
    private double pendingSeek = -1;

    @Implementation
    protected long initNative(String tag) {
        return handles.incrementAndGet();
    }

    @Implementation
    protected void uninitNative(long jni) {
        closeNative(jni, true);
    }

    /** The stand-in draws no frames, so the view's Surface is not used. */
    @Implementation
    protected void setSurfaceNative(long jni, Surface surface) {
    }

    /** Only frame pacing and decoding depend on these, and the stand-in decodes no frames. */
    @Implementation
    protected void setVideoDropCountNative(long jni, int count) {
    }

    @Implementation
    protected void setLiveNative(long jni, boolean live) {
    }

    @Implementation
    protected void setDecodeTypeNative(long jni, int type) {
    }

    @Implementation
    protected int getDecodeTypeNative(long jni) {
        return RDPlayer.RDPLAYER_DECODE_HARDWARE;
    }

    @Implementation
    protected void updateVideoResolutionNative(long jni, int width, int height) {
    }

    /**
     * Resolves the URL at once (0 opened, -1 failed) and reports the result from the stream's thread.
     * An open stream is closed first.
     */
    @Implementation
    protected int openNative(long jni, String url, int flags) {
        closeNative(jni, false);
        Stream opened = new Stream(url);
        synchronized (this) {
            if (opened.ok) {
                if (pendingSeek >= 0 && !opened.live) {
                    opened.time = Math.min(pendingSeek, opened.duration);
                }
                pendingSeek = -1;
                stream = opened;
            }
        }
        log((opened.ok ? "open " : "open failed ") + url);
        opened.thread.start();
        return opened.ok ? 0 : -1;
    }

    /** Stops the open stream; its thread reports closed, before this returns unless called from it. */
    @Implementation
    protected void closeNative(long jni, boolean quit) {
        Stream closing;
        synchronized (this) {
            closing = stream;
            stream = null;
            if (closing == null) {
                return;
            }
            closing.closed = true;
            notifyAll();
        }
        if (Thread.currentThread() != closing.thread) {
            try {
                closing.thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Implementation
    protected synchronized boolean isPlayingNative(long jni) {
        return stream != null && stream.playing;
    }

    @Implementation
    protected synchronized void pauseNative(long jni) {
        if (stream != null) {
            stream.playing = false;
        }
    }

    /** Resumes the clock, also after the end once a seek has moved it back. */
    @Implementation
    protected synchronized void playNative(long jni) {
        if (stream != null && (stream.live || stream.time < stream.duration)) {
            stream.playing = true;
            notifyAll();
        }
    }

    /** Moves the clock of the open file; with nothing open the time is kept for the next open. */
    @Implementation
    protected synchronized void seekNative(long jni, double time) {
        if (stream == null) {
            pendingSeek = Math.max(0, time);
        } else if (!stream.live) {
            stream.time = Math.max(0, Math.min(time, stream.duration));
        }
    }

    @Implementation
    protected synchronized double getDurationNative(long jni) {
        return stream == null ? 0 : stream.duration;
    }

    private void log(String message) {
        if (ShadowPlayer.log) {
            Log.d("Player", message);
        }
    }

    /** One opened URL and the thread that plays it. Fields other than the final ones are guarded by the shadow. */
    private final class Stream implements Runnable {
        final String url;
        final Thread thread = new Thread(this, "RDPlayer stand-in");
        boolean ok;
        boolean live;
        double duration;
        double time;
        boolean playing;
        boolean closed;

        Stream(String url) {
            this.url = url;
            thread.setDaemon(true);
            try {
                URI uri = new URI(url);
                String path = uri.getPath();
                if (!CAMERA_HOST.equals(uri.getHost()) || path == null) {
                    return;
                }
                if (path.equals(LIVE_PATH)) {
                    live = true;
                    ok = CameraCard.dir() != null;
                } else if (path.startsWith(CARD_PATH)) {
                    File file = CameraCard.file(CameraCard.ROOT + "/" + path.substring(CARD_PATH.length()));
                    if (file != null && file.isFile()) {
                        MovieBox movie = MP4Util.parseMovie(file);
                        duration = movie == null ? 0 : (double) movie.getDuration() / movie.getTimescale();
                        ok = duration > 0;
                    }
                }
            } catch (Exception e) {
                ok = false;
            }
            playing = ok;
        }

        @Override
        public void run() {
            if (!ok) {
                openCallback(1);
                return;
            }
            openCallback(0);
            playCallback(0, 0, 0);
            long last = System.nanoTime();
            while (true) {
                double now;
                double total;
                boolean ended = false;
                synchronized (ShadowRDPlayer.this) {
                    boolean wasPlaying = playing;
                    try {
                        // Paused, it sleeps until play or close wakes it.
                        if (!closed) {
                            ShadowRDPlayer.this.wait(wasPlaying ? TICK_MS : 0);
                        }
                    } catch (InterruptedException e) {
                        closed = true;
                    }
                    if (closed) {
                        break;
                    }
                    long tick = System.nanoTime();
                    // The clock runs only across waits that began and ended playing.
                    if (!wasPlaying || !playing) {
                        last = tick;
                        continue;
                    }
                    time += (tick - last) / 1e9;
                    last = tick;
                    if (!live && time >= duration) {
                        time = duration;
                        playing = false;
                        ended = true;
                    }
                    now = time;
                    total = duration;
                }
                playCallback(4, now, total);
                if (ended) {
                    log("ended " + url);
                    playCallback(1, 0, 0);
                }
            }
            log("closed " + url);
            openCallback(2);
        }

        private void openCallback(int flag) {
            ReflectionHelpers.callInstanceMethod(player, "onFileOpenCallback",
                    ClassParameter.from(String.class, url), ClassParameter.from(int.class, flag));
        }

        private void playCallback(int flag, double time, double duration) {
            ReflectionHelpers.callInstanceMethod(player, "onPlayCallback", ClassParameter.from(int.class, flag),
                    ClassParameter.from(double.class, time), ClassParameter.from(double.class, duration));
        }
    }
}
