/*
 * Static helpers over java.io.File for the app's storage. They choose and create its documents and
 * download folders, test paths, create, recreate and delete files and folder trees, copy a stream
 * into a file, and hash a file with MD5. Most methods report failure as false, null or "" instead
 * of throwing, and a null or blank path counts as no file. createFileIfAbsent and recreateFile
 * call isDirectoryOrCreate for the parent folder, and deleteRecursively calls deleteFile for each
 * plain file.
 */
package com.ralvelix.app.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * @Description: 文件读写
 */
public class FileUtils {

    /**
     * Uses the external Documents folder when isExternalStorageAvailable is true, and the internal
     * files folder otherwise. The folder is created if it is missing, and the result of that
     * attempt is ignored.
     */
    public static File getAppDir(Context context) {
        File filesDir;
        if (isExternalStorageAvailable()) {
            filesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        } else {
            filesDir = context.getFilesDir();
        }
        ensureDirectory(filesDir);
        return filesDir;
    }

    // 获取下载目录
    public static File getDownloadDir(Context context) {
        // A null context yields null instead of throwing. Otherwise it makes the same
        // external-or-internal choice as getAppDir, but with the Downloads folder.
        if (context == null) {
            return null;
        }
        File cacheDir;
        if (isExternalStorageAvailable()) {
            cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        } else {
            cacheDir = context.getFilesDir();
        }
        ensureDirectory(cacheDir);
        return cacheDir;
    }

    // 外部存储是否可用
    public static boolean isExternalStorageAvailable() {
        // True when external storage is mounted, and also when it is built in (not removable),
        // whatever its state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable();
    }

    public static boolean ensureDirectory(File dir) {
        // Short-circuits, so mkdirs runs only when the folder is missing; false means the folder
        // could not be created.
        return dir.exists() || dir.mkdirs();
    }

    public static String stripExtension(String str) {
        // Cuts at the last dot: "a.b.mp4" gives "a.b" and ".mp4" gives "". A name without a dot,
        // null and "" come back unchanged.
        if (str != null && str.length() > 0) {
            int pos = str.lastIndexOf('.');
            if (pos > -1 && pos < str.length()) {
                return str.substring(0, pos);
            }
        }
        return str;
    }

    public static File toFile(String pathName) {
        // Null or blank names give null, which fileExists and deleteFile then treat as no file.
        return StringUtils.isBlank(pathName) ? null : new File(pathName);
    }

    public static boolean pathExists(String pathName) {
        return fileExists(toFile(pathName));
    }

    public static boolean fileExists(File target) {
        return target != null && target.exists();
    }

    public static boolean isDirectoryOrCreate(File target) {
        // An existing path counts only if it is a folder; a missing path is created together with
        // its parents.
        return (target != null) && (target.exists() ? target.isDirectory() : target.mkdirs());
    }

    public static boolean createFileIfAbsent(File target) {
        if (target == null) {
            return false;
        }

        // An existing path succeeds only if it is a regular file. Otherwise the parent folders are
        // made first, because createNewFile needs them; a bare relative name has no parent, so it
        // returns false.
        if (target.exists()) {
            return target.isFile();
        } else if (!isDirectoryOrCreate(target.getParentFile())) {
            return false;
        } else {
            try {
                return target.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    // 删除已有文件后重新创建
    public static boolean recreateFile(File file) {
        if (file == null)
            return false;
        // A file that cannot be deleted stops here. A folder at this path is left alone, and
        // createNewFile then returns false for it.
        if (file.exists() && file.isFile() && !file.delete()) {
            return false;
        }
        if (!isDirectoryOrCreate(file.getParentFile())) {
            return false;
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteRecursively(File dir) {
        if (dir == null)
            return false;

        // A missing folder counts as already deleted, while a plain file passed in returns false.
        if (!dir.exists())
            return true;

        if (!dir.isDirectory())
            return false;

        File[] files = dir.listFiles();
        // Children are deleted depth-first before the folder itself. The first child that fails
        // stops the walk and leaves the rest in place.
        if (files != null && files.length != 0) {
            for (File file : files) {
                if (file.isFile()) {
                    if (!deleteFile(file)) {
                        return false;
                    }
                } else if (file.isDirectory() && !deleteRecursively(file)) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    public static boolean deleteFilePath(String pathName) {
        return deleteFile(toFile(pathName));
    }

    public static boolean deleteFile(File file) {
        // A missing file counts as deleted; a folder returns false.
        return file != null && (!file.exists() || file.isFile() && file.delete());
    }

    // 储存文件
    public static boolean writeStream(File targetFile, InputStream input, boolean append) {
        // Once writing starts, both streams are closed in finally, whatever happens. When append
        // is false, the file is overwritten from the start.
        if ((targetFile == null) || (input == null))
            return false;

        if (!createFileIfAbsent(targetFile)) {
            return false;
        }
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(targetFile, append));
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            byte[] readBuffer = new byte[1024];
            int readCount;
            while ((readCount = input.read(readBuffer, 0, readBuffer.length)) != -1) {
                out.write(readBuffer, 0, readCount);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtils.closeQuietly(input, out);
        }
        return true;
    }

    public static String md5Of(File localFile) {
        // Feeds the file into the digest in 1 KB chunks. Any error, including MD5 being
        // unavailable, gives "".
        if (!localFile.isFile()) {
            return "";
        }
        FileInputStream inputStream = null;
        try {
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            inputStream = new FileInputStream(localFile);
            int len;
            while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                digest.update(buffer, 0, len);
            }

            // Signum 1 keeps the digest positive; padded to all 32 hex digits. Non-files give "".
            BigInteger bigInt = new BigInteger(1, digest.digest());

            return String.format("%032x", bigInt);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            IoUtils.closeQuietly(inputStream);
        }

    }

}
