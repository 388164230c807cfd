/*
 * Stand-in for the dash camera's SD card: a folder on this machine, named by the system property
 * "camera.card". The camera mounts its card at /tmp/SD0, so the device path /tmp/SD0/DCIM/a.mp4
 * is the file DCIM/a.mp4 in that folder. With the property unset there is no camera on the
 * network; with the property set to a folder that is missing, the camera has no card.
 */
package standin.camera;

import java.io.File;

public final class CameraCard {
    public static final String PROPERTY = "camera.card";
    public static final String ROOT = "/tmp/SD0";

    private CameraCard() {
    }

    /** Whether a camera answers on the network. */
    public static boolean present() {
        String path = System.getProperty(PROPERTY);
        return path != null && !path.isEmpty();
    }

    /** The card folder, or null when the camera has no card. */
    public static File dir() {
        String path = System.getProperty(PROPERTY);
        if (path == null || path.isEmpty() || !new File(path).isDirectory()) {
            return null;
        }
        return new File(path);
    }

    /** The card file behind a device path, or null when there is no card or the path is not on it. */
    public static File file(String devicePath) {
        File dir = dir();
        if (dir == null || devicePath == null || !(devicePath.equals(ROOT) || devicePath.startsWith(ROOT + "/"))) {
            return null;
        }
        return new File(dir, devicePath.substring(ROOT.length()));
    }

    /** The device path of a file on the card. */
    public static String devicePath(File file) {
        String rest = dir().toURI().relativize(file.toURI()).getPath();
        return rest.isEmpty() ? ROOT : ROOT + "/" + (rest.endsWith("/") ? rest.substring(0, rest.length() - 1) : rest);
    }
}
