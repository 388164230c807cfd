/*
 * Downloads the manual for an Upgrade record passed as the serializable extra "upgrade". The
 * target file is placed in the app directory, and the download is refused if the name resolves
 * outside it. The file is recreated, the URL stream is written into it, and on success the
 * absolute path is stored in the record and saved through UpgradeDao2. As an IntentService, it
 * handles one intent at a time on a worker thread.
 */
package com.ralvelix.app.thread;

import android.app.IntentService;
import android.content.Intent;

import com.ralvelix.app.database.UpgradeDao2;
import com.ralvelix.app.entity.Upgrade;
import com.ralvelix.app.util.FileUtils;
import com.ralvelix.app.util.LogUtils;
import com.ralvelix.app.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService {

    /**
     * Set anew for each intent in onHandleIntent and read by downloadManual. The two share it
     * instead of passing it as a parameter.
     */
    Upgrade upgrade;
    UpgradeDao2 helper ;

    public DownloadService() {
        super("com.ralvelix.app.DownloadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, so it exists before any onHandleIntent call uses it.
        helper = new UpgradeDao2(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.debug("配置文件内容");
        intent.getBooleanExtra("update_pdf",false);
        upgrade = (Upgrade)intent.getSerializableExtra("upgrade");

        File appDir = new File(FileUtils.getAppDir(this), "");
        // The local name comes from the URL text, so it can contain separators or "..". The
        // containment check below guards against that.
        File manual = new File(appDir, FileUtils.stripExtension(upgrade.getManual_url()));
        if (!isInsideDir(appDir, manual)) {
            LogUtils.debug("PDF文件路径无效" + manual.getPath());
            return;
        }
        // The file is recreated only after the path check passes, so a rejected path never touches
        // the file system.
        FileUtils.recreateFile(manual);

       //更新说明文档
        downloadManual(manual);
    }

    /**
     * Compares canonical paths, which resolves ".." and symlinks. The prefix gets a trailing
     * separator, so "/x/app2/f" is not treated as inside "/x/app". The directory itself, or any
     * IOException, returns false.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void downloadManual(File manual) {
        String manual_url = upgrade.getManual_url();
        LogUtils.debug("下载PDF文件" + manual_url);
        try {
            URL testURL = new URL(manual_url);
            URLConnection urlConnection = testURL.openConnection();
            InputStream in = urlConnection.getInputStream();
            // The Upgrade is updated and saved only when the write reports success.
            if (FileUtils.writeStream(manual, in, false)) {
                upgrade.setManual_file(manual.getAbsolutePath());
                LogUtils.debug("下载PDF文件完成" +helper.saveUpgrade(upgrade));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
