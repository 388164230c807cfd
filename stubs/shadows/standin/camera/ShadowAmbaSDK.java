/*
 * Stand-in for the dash camera and its native SDK library (libAmbaSDK): a Robolectric shadow of
 * AmbaSDK's native methods that the app reaches. The camera is simulated on this machine and no
 * network connection is ever opened. Its SD card is the folder of CameraCard (system property
 * "camera.card"): videos in DCIM and EVENT, photos in DCIM. Its settings are kept in the card
 * folder's file camera.properties (a run or test sets a camera up by writing it); the recording
 * state lives in memory.
 */
package standin.camera;

import com.evvalia.ambasdk.Amba;
import com.evvalia.ambasdk.AmbaData;
import com.evvalia.ambasdk.AmbaDeviceInfo;
import com.evvalia.ambasdk.AmbaFile;
import com.evvalia.ambasdk.AmbaFileInfo;
import com.evvalia.ambasdk.AmbaSDK;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.boxes.VideoSampleEntry;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.common.io.NIOUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Replaces AmbaSDK's native methods through Robolectric, with all camera state kept in static
 * fields shared by every SDK instance and cleared by the resetter between tests. Nearly every
 * method first checks connected(), which needs both a started session and the card property, then
 * maps device paths to card files through CameraCard. Methods that return a code pass it through
 * result(), so getErrorCodeNative reports the last one. Settings are read from the card's
 * properties file, or from the in-memory table when there is no card, with missing keys falling
 * back to DEFAULTS. Transfers copy 64 KB chunks, pacing each to 8 ms (about 8 MB a second). They
 * report through the real object's callbacks with type 0 at start, 2 for progress, 1 when done, 3
 * on failure and 4 on cancel.
 */
@Implements(value = AmbaSDK.class, isInAndroidSdk = false)
public class ShadowAmbaSDK {
    static final String SETTINGS = "camera.properties";
    static final String MEDIA = "/DCIM";
    static final String EVENT = "/EVENT";
    /** The camera's Wi-Fi moves about 8 MB a second. */
    private static final int CHUNK = 64 * 1024;
    private static final long CHUNK_NANOS = 8_000_000L;
    private static final String CLOCK = "camera_clock";
    private static final String CLOCK_OFFSET = "camera_clock_offset";
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** The settings a camera leaves the factory with (restoreDevice). */
    private static final String[] DEFAULTS = {
            "video_split", "1minute", "gsensor_setting", "medium", "Parking_mode", "off",
            "adas_setting", "off", "dvr_rec_naormal", "on", "audio_mic", "on",
            "fw_version", "V1.0.0", "hw_version", "HW1.0", "fw_datetime", "2026-01-01",
            "camera_ssid", "Demo_DVR_II_0001", "camera_password", "12345678", "wifi_essid", "",
            "sta_password", "", "video_resolution", "1920x1080 30P 16:9",
            "camera_eventstatus", "normal", "latitude", "0", "longitude", "0", "speed", "0"};

    private static boolean running;
    private static int status = Amba.DEVICE_STATUS_VF;
    private static long recordStart;
    private static int errorCode;
    private static volatile boolean cancelDownload;
    private static volatile boolean cancelUpload;
    private static final Properties memory = new Properties();

    @RealObject
    private AmbaSDK sdk;

    @Resetter
    public static void reset() {
        running = false;
        status = Amba.DEVICE_STATUS_VF;
        errorCode = 0;
        memory.clear();
    }

    @Implementation
    protected long initNative() {
        return 1;
    }

    @Implementation
    protected void enableSDKLogNative(boolean enable) {
    }

    @Implementation
    protected int getErrorCodeNative(long handle) {
        return errorCode;
    }

    @Implementation
    protected int startWithIpNative(long handle, String ip, String origin, long option) {
        running = CameraCard.present();
        return result(connected() ? 0 : -1);
    }

    @Implementation
    protected int stopNative(long handle) {
        running = false;
        return 0;
    }

    /** The session stays open when the camera goes off the network, but it no longer answers. */
    private static boolean connected() {
        return running && CameraCard.present();
    }

    @Implementation
    protected boolean isRunningNative(long handle) {
        return running;
    }

    @Implementation
    protected AmbaDeviceInfo getAmbaDeviceInfoNative(long handle) {
        if (!connected()) {
            return null;
        }
        AmbaDeviceInfo info = new AmbaDeviceInfo();
        info.brand = "Demo";
        info.model = "DVR II";
        info.chip = "A12";
        info.fwVersion = setting("fw_version");
        info.mediaFolder = CameraCard.ROOT + MEDIA;
        info.eventFolder = CameraCard.ROOT + EVENT;
        return info;
    }

    @Implementation
    protected ArrayList<AmbaFile> listFilesInPathNative(long handle, String path) {
        ArrayList<AmbaFile> list = new ArrayList<>();
        File dir = connected() ? CameraCard.file(path) : null;
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().equals(SETTINGS)) {
                    continue;
                }
                AmbaFile entry = new AmbaFile();
                entry.filepath = CameraCard.devicePath(file);
                entry.filename = file.getName();
                entry.filetime = file.lastModified() / 1000;
                entry.filesize = file.isDirectory() ? 0 : file.length();
                list.add(entry);
            }
        }
        return list;
    }

    @Implementation
    protected AmbaFileInfo getDeviceFileInfoNative(long handle, String filepath) {
        File file = connected() ? CameraCard.file(filepath) : null;
        if (file == null || !file.isFile()) {
            return null;
        }
        try (MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(file))) {
            AbstractMP4DemuxerTrack track = (AbstractMP4DemuxerTrack) demuxer.getVideoTrack();
            VideoSampleEntry entry = (VideoSampleEntry) track.getSampleEntries()[0];
            AmbaFileInfo info = new AmbaFileInfo();
            info.width = entry.getWidth();
            info.height = entry.getHeight();
            info.duration = (int) Math.round(track.getDuration().scalar());
            return info;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Implementation
    protected int downloadDeviceFileNative(long handle, String from, String to) {
        File source = connected() ? CameraCard.file(from) : null;
        cancelDownload = false;
        callback("onSDKFileDownloadCallback", 0, from, 0, 0, 0);
        int code = transfer(source, new File(to), "onSDKFileDownloadCallback", from, true);
        return result(code);
    }

    @Implementation
    protected int downloadDeviceFileThumbNative(long handle, String remote, String local) {
        File source = connected() ? CameraCard.file(remote) : null;
        if (source == null || !source.isFile()) {
            return result(-1);
        }
        // The thumbnail is the video's first key frame as raw H.264 with its parameter sets.
        try (MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(source))) {
            DemuxerTrack track = demuxer.getVideoTrack();
            VideoSampleEntry entry = (VideoSampleEntry) ((AbstractMP4DemuxerTrack) track).getSampleEntries()[0];
            Packet packet;
            while ((packet = track.nextFrame()) != null && packet.frameType != Packet.FrameType.KEY) {
            }
            if (packet == null) {
                return result(-1);
            }
            H264Utils.saveRawFrame(packet.getData(), H264Utils.parseAVCC(entry), new File(local));
            return result(0);
        } catch (IOException | RuntimeException e) {
            return result(-1);
        }
    }

    @Implementation
    protected int deleteDeviceFileNative(long handle, String file) {
        File target = connected() ? CameraCard.file(file) : null;
        return result(target != null && target.isFile() && target.delete() ? 0 : -1);
    }

    @Implementation
    protected void cancelDownloadFileNative(long handle) {
        cancelDownload = true;
    }

    @Implementation
    protected int startDeviceRecordNative(long handle) {
        if (!connected() || CameraCard.dir() == null) {
            return result(-1);
        }
        if (status != Amba.DEVICE_STATUS_RECORD) {
            status = Amba.DEVICE_STATUS_RECORD;
            recordStart = System.currentTimeMillis();
        }
        return result(0);
    }

    @Implementation
    protected int stopDeviceRecordNative(long handle) {
        if (!connected()) {
            return result(-1);
        }
        if (status == Amba.DEVICE_STATUS_RECORD) {
            status = Amba.DEVICE_STATUS_VF;
        }
        return result(0);
    }

    @Implementation
    protected int stopDeviceVFNative(long handle) {
        if (!connected()) {
            return result(-1);
        }
        status = Amba.DEVICE_STATUS_IDLE;
        return result(0);
    }

    @Implementation
    protected int resetDeviceVFNative(long handle) {
        if (!connected()) {
            return result(-1);
        }
        status = Amba.DEVICE_STATUS_VF;
        return result(0);
    }

    @Implementation
    protected int getDeviceStatusNative(long handle) {
        return connected() ? status : -1;
    }

    @Implementation
    protected int getDeviceRecordTimeNative(long handle) {
        return connected() && status == Amba.DEVICE_STATUS_RECORD ? (int) ((System.currentTimeMillis() - recordStart) / 1000) : 0;
    }

    @Implementation
    protected String deviceTakePhotoNative(long handle) {
        File card = connected() ? CameraCard.dir() : null;
        if (card == null) {
            return "";
        }
        String name = new SimpleDateFormat("'IMG'yyyyMMdd_HHmmss").format(clock()) + ".jpg";
        File photo = new File(card, MEDIA + "/" + name);
        photo.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 720; y++) {
            for (int x = 0; x < 1280; x++) {
                image.setRGB(x, y, 0x203040 + (y * 0x60 / 720));
            }
        }
        try {
            return ImageIO.write(image, "jpg", photo) ? CameraCard.devicePath(photo) : "";
        } catch (IOException e) {
            return "";
        }
    }

    @Implementation
    protected int formatSDCardNative(long handle) {
        File card = connected() ? CameraCard.dir() : null;
        if (card == null) {
            return result(-1);
        }
        File[] files = card.listFiles();
        for (File file : files) {
            if (!file.getName().equals(SETTINGS)) {
                delete(file);
            }
        }
        new File(card, MEDIA).mkdirs();
        new File(card, EVENT).mkdirs();
        return result(0);
    }

    @Implementation
    protected synchronized int restoreDeviceNative(long handle) {
        if (!connected()) {
            return result(-1);
        }
        Properties settings = new Properties();
        for (int i = 0; i < DEFAULTS.length; i += 2) {
            settings.setProperty(DEFAULTS[i], DEFAULTS[i + 1]);
        }
        return result(save(settings));
    }

    @Implementation
    protected synchronized int settingDeviceItemNative(long handle, String key, String arg) {
        if (!connected() || key == null || arg == null) {
            return result(-1);
        }
        Properties settings = settings();
        if (CLOCK.equals(key)) {
            try {
                long time = new SimpleDateFormat(TIME_FORMAT).parse(arg).getTime();
                settings.setProperty(CLOCK_OFFSET, String.valueOf((time - System.currentTimeMillis()) / 1000));
            } catch (ParseException e) {
                return result(-1);
            }
        } else {
            settings.setProperty(key, arg);
        }
        return result(save(settings));
    }

    @Implementation
    protected String getSettingItemNative(long handle, String item) {
        if (!connected()) {
            return "";
        }
        if ("camera_cardstatus".equals(item)) {
            return CameraCard.dir() != null ? "card_ok" : "card_removed";
        }
        if (CLOCK.equals(item)) {
            return new SimpleDateFormat(TIME_FORMAT).format(clock());
        }
        return setting(item);
    }

    @Implementation
    protected int uploadFileNative(long handle, String remotePath, String localPath) {
        File target = connected() ? CameraCard.file(remotePath) : null;
        cancelUpload = false;
        callback("onSDKFileUploadCallback", 0, localPath, 0, 0, 0);
        if (target == null) {
            callback("onSDKFileUploadCallback", 3, localPath, 0, 0, 0);
            return result(-1);
        }
        return result(transfer(new File(localPath), target, "onSDKFileUploadCallback", localPath, false));
    }

    @Implementation
    protected void cancelUploadNative(long handle) {
        cancelUpload = true;
    }

    /** Takes the image as the new firmware: its first line is the version it brings. */
    @Implementation
    protected synchronized int upgradeNative(long handle, String path) {
        File image = connected() ? CameraCard.file(path) : null;
        if (image == null || !image.isFile()) {
            return result(-1);
        }
        try {
            String version = new String(Files.readAllBytes(image.toPath()), "UTF-8").split("\\R", 2)[0].trim();
            if (version.isEmpty()) {
                return result(-1);
            }
            Properties settings = settings();
            settings.setProperty("fw_version", version);
            settings.setProperty("fw_datetime", new SimpleDateFormat("yyyy-MM-dd").format(clock()));
            image.delete();
            return result(save(settings));
        } catch (IOException e) {
            return result(-1);
        }
    }

    @Implementation
    protected AmbaData getGPSInfoNative(long handle) {
        AmbaData data = new AmbaData();
        for (String key : new String[]{"latitude", "longitude", "speed"}) {
            data.setKeyValue(key, connected() ? setting(key) : "0");
        }
        return data;
    }

    private int result(int code) {
        errorCode = code;
        return code;
    }

    private static Date clock() {
        String offset = settings().getProperty(CLOCK_OFFSET, "0");
        return new Date(System.currentTimeMillis() + Long.parseLong(offset) * 1000);
    }

    private static String setting(String key) {
        String value = settings().getProperty(key);
        if (value == null) {
            for (int i = 0; i < DEFAULTS.length; i += 2) {
                if (DEFAULTS[i].equals(key)) {
                    return DEFAULTS[i + 1];
                }
            }
            return "";
        }
        return value;
    }

    private static Properties settings() {
        File card = CameraCard.dir();
        if (card == null) {
            return memory;
        }
        Properties settings = new Properties();
        File file = new File(card, SETTINGS);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException e) {
                // An unreadable file counts as a camera with its factory settings.
            }
        }
        return settings;
    }

    private static int save(Properties settings) {
        File card = CameraCard.dir();
        if (card == null) {
            memory.clear();
            memory.putAll(settings);
            return 0;
        }
        try (OutputStream out = new FileOutputStream(new File(card, SETTINGS))) {
            settings.store(out, "camera settings");
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Copies at the Wi-Fi's pace, reporting progress; ends with ended, failed or cancel. */
    private int transfer(File from, File to, String callback, String name, boolean download) {
        if (from == null || !from.isFile()) {
            callback(callback, 3, name, 0, 0, 0);
            return -1;
        }
        int total = (int) from.length();
        long began = System.nanoTime();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[CHUNK];
            int current = 0;
            int read;
            while ((read = in.read(buffer)) > 0) {
                if (download ? cancelDownload : cancelUpload) {
                    callback(callback, 4, name, total, current, 0);
                    return -2;
                }
                out.write(buffer, 0, read);
                current += read;
                long wait = began + current / CHUNK * CHUNK_NANOS - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                }
                float seconds = (System.nanoTime() - began) / 1e9f;
                callback(callback, 2, name, total, current, seconds > 0 ? current / seconds : 0);
            }
        } catch (IOException e) {
            callback(callback, 3, name, 0, 0, 0);
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            callback(callback, 4, name, 0, 0, 0);
            return -2;
        }
        callback(callback, 1, name, total, total, 0);
        return 0;
    }

    private void callback(String method, int type, String file, int total, int current, float speed) {
        ReflectionHelpers.callInstanceMethod(sdk, method, ClassParameter.from(int.class, type),
                ClassParameter.from(String.class, file), ClassParameter.from(int.class, total),
                ClassParameter.from(int.class, current), ClassParameter.from(float.class, speed));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
