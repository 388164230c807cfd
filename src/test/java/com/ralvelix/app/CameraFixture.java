package com.ralvelix.app;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Sets up the camera stand-in for a test: a card folder with the given files, named by the
 * system property "camera.card".
 */
public final class CameraFixture {
    public final File card;

    public CameraFixture(File card) {
        this.card = card;
        new File(card, "DCIM").mkdirs();
        new File(card, "EVENT").mkdirs();
        System.setProperty("camera.card", card.getAbsolutePath());
        // A new camera: no session is open yet.
        com.evvalia.ambasdk.AmbaSDK.getInstance().stop();
    }

    /** No camera on the network. */
    public static void unplug() {
        System.clearProperty("camera.card");
    }

    /** A real H.264 MP4 of the given length at 25 frames a second, timed in seconds. */
    public File video(String path, int seconds, long time) throws IOException {
        File file = file(path, time);
        SequenceEncoder encoder = SequenceEncoder.create25Fps(file);
        for (int i = 0; i < seconds * 25; i++) {
            Picture picture = Picture.create(64, 48, ColorSpace.RGB);
            Arrays.fill(picture.getPlaneData(0), (byte) (i * 4));
            encoder.encodeNativeFrame(picture);
        }
        encoder.finish();
        return touch(file, time);
    }

    public File bytes(String path, int size, long time) throws IOException {
        File file = file(path, time);
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] data = new byte[size];
            for (int i = 0; i < size; i++) {
                data[i] = (byte) i;
            }
            out.write(data);
        }
        return touch(file, time);
    }

    public void setting(String key, String value) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(card, "camera.properties"), true)) {
            out.write((key + "=" + value + "\n").getBytes("UTF-8"));
        }
    }

    private File file(String path, long time) {
        File file = new File(card, path);
        file.getParentFile().mkdirs();
        return file;
    }

    private static File touch(File file, long seconds) {
        file.setLastModified(seconds * 1000);
        return file;
    }
}
