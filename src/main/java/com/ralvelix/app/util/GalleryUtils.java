/*
 * Copies a downloaded file into a public Pictures/DashCamAlbum folder and asks the media scanner
 * to index the copy, so the gallery shows it. copyToAlbum runs the steps in order: it checks the
 * source, makes sure the folder exists through ensureAlbumDir, copies with copyFile and then scans
 * the new path. Outcomes reach the user through toasts instead of return values.
 */
package com.ralvelix.app.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.toast.util.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GalleryUtils {

    /**
     * Computed once when the class loads, from the public Pictures folder.
     */
    private final static String albumDir =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/DashCamAlbum";

    //保存文件到手机相册
    public static void copyToAlbum(Context context, String oldPath) {
        // An empty path shows a toast and stops; a path to a missing file stops without any
        // message.
        if (TextUtils.isEmpty(oldPath)) {
            ToastUtil.show("正在刷新呢，稍后再试试");
            return;
        }
        File oldFile = new File(oldPath);
        if (!oldFile.exists()) {
            return;
        }
        ensureAlbumDir();
        // The copy keeps the source file name, so copying a file with the same name again replaces
        // the earlier copy.
        File newFile = new File(albumDir + "/" + oldFile.getName());
        // The scan runs even when copyFile failed, because copyFile reports failure only by a
        // toast.
        copyFile(oldFile, newFile);
        //通知gallery刷新
        MediaScannerConnection.scanFile(context, new String[]{newFile.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.i("ExternalStorage", "Scanned " + path + ":");
                Log.i("ExternalStorage", "-> uri=" + uri);
            }
        });
    }

    /**
     * 确保相册目录存在
     */
    public static void ensureAlbumDir() {
        File albumDirFile = new File(albumDir);
        if (!albumDirFile.exists()) {
            try {
                // A toast appears only when the folder has to be created; if it already exists,
                // nothing is shown.
                if (albumDirFile.mkdirs()) {
                    ToastUtil.show("相册已打开");
                } else {
                    ToastUtil.show("相册未ROOT");
                }
            } catch (Exception e) {
                ToastUtil.show("相册未ROOT");
                e.printStackTrace();
            }
        }
    }

    public static void copyFile(File oldFile, File newFile) {
        // Copying a file onto itself is skipped without a toast, because opening the output stream
        // would empty the source before it is read.
        if (!oldFile.getAbsolutePath().equals(newFile.getAbsolutePath())) {
            InputStream is = null;
            FileOutputStream os = null;
            try {
                is = new FileInputStream(oldFile);
                os = new FileOutputStream(newFile);
                byte[] buf = new byte[1024];
                int i;
                while ((i = is.read(buf)) >= 0) {
                    os.write(buf, 0, i);
                }
                is.close();
                os.close();
            } catch (IOException e) {
                ToastUtil.show("发生异常，储存失败");
                e.printStackTrace();
                return;
            } finally {
                IoUtils.closeQuietly(is, os);
            }
            // The success toast is reached only when no IOException occurred.
            ToastUtil.show("已储存到手机相册");
        }
    }
}
