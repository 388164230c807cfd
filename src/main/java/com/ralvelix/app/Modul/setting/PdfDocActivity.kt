/*
 * Shows a PDF manual and prefers a downloaded copy over the one bundled as an asset. initData
 * looks up the upgrade record. If its manual path exists and the file's MD5 matches the recorded
 * MD5, ignoring case, that file is loaded; otherwise the asset named by defaultPdfAsset is loaded.
 * Either way the viewer opens at currentPage and reports page changes back to this activity. The
 * BackMainManager countdown is cancelled on entry.
 */
package com.ralvelix.app.Modul.setting

import android.widget.ImageView
import com.ralvelix.app.R
import com.ralvelix.app.base.BaseActivity
import com.ralvelix.app.config.BackMainManager
import com.ralvelix.app.database.UpgradeDao2
import com.ralvelix.app.util.FileUtils
import com.ralvelix.app.util.LogUtils
import com.joanzapata.pdfview.PDFView
import com.joanzapata.pdfview.listener.OnPageChangeListener
import java.io.File

/**
 * Implements OnPageChangeListener so the viewer can report page changes.
 */
class PdfDocActivity : BaseActivity(), OnPageChangeListener {

    companion object {
        private var defaultPdfAsset = "sms.pdf"
    }

    /**
     * This is an instance field, so it is 1 again in every new instance of the activity.
     */
    private var currentPage = 1

    override fun getLayoutId(): Int = R.layout.activity_pdf

    override fun initData() {

        BackMainManager.instance.cancelCountDown()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        val upgradeInfo =
            UpgradeDao2(this).getUpgrade()
        // A null upgrade record or manual path reaches pathExists as null; whenever pathExists
        // returns false, the asset is loaded instead.
        if (FileUtils.pathExists(upgradeInfo?.getManual_file())) {
            val file = File(upgradeInfo?.getManual_file())
            val md5 = FileUtils.md5Of(file)
            LogUtils.debug("本地文件MD5:$md5")
            // Compared with ignoreCase true, so an upper-case or lower-case hex digest both match;
            // any other mismatch falls back to the bundled asset.
            if (md5.equals(upgradeInfo?.getManual_file_md5(), true)) {
                LogUtils.debug("加载本地pdf:${file.absoluteFile}")
                findViewById<PDFView>(R.id.pdfView).fromFile(file).defaultPage(currentPage)
                    .onPageChange(this).load()
            } else {
                LogUtils.debug("加载pdf->Asset版本不一样")
                findViewById<PDFView>(R.id.pdfView).fromAsset(defaultPdfAsset)
                    .defaultPage(currentPage).onPageChange(this).load()
            }
        } else {
            LogUtils.debug("加载pdf-Asset")
            // 加载Asset级别
            findViewById<PDFView>(R.id.pdfView).fromAsset(defaultPdfAsset)
                .defaultPage(currentPage).onPageChange(this).load()

        }
    }

    /**
     * The last page the viewer reports is kept, so the next initData reopens it; it starts at
     * page 1.
     */
    override fun onPageChanged(page: Int, pageCount: Int) {
        currentPage = page
    }

    override fun useEventBus(): Boolean = false
}
