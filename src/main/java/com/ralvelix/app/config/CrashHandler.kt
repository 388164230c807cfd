/*
 * Installs itself as the process-wide uncaught-exception handler and keeps the handler it
 * replaced. On a crash, handleException gathers the app version and every readable Build field
 * into deviceInfo. It then writes these, with the full stack trace, to a log file in the app
 * directory and starts a toast thread. Its result decides whether the crash goes on to the saved
 * handler or the process is ended here. init must run first, because collecting and saving both
 * dereference context.
 */
package com.ralvelix.app.config

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.os.Process
import android.text.TextUtils
import android.widget.Toast
import com.toast.util.ToastUtil
import com.ralvelix.app.util.FileUtils
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CrashHandler private constructor():Thread.UncaughtExceptionHandler {
    private var context:Context?=null
    private var defaultHandler:Thread.UncaughtExceptionHandler?=null
    /**
     * Lives for the whole process, so entries from one crash stay and are overwritten by key on
     * the next.
     */
    private val deviceInfo=HashMap<String,String>()

    companion object {
        // Synchronized lazy initialization yields one handler per process even if instance is
        // first read from several threads at once.
        val instance:CrashHandler by lazy(LazyThreadSafetyMode.SYNCHRONIZED){CrashHandler()}
    }

    fun init(context:Context){
        this.context=context
        // Saved before being replaced, so a crash can still reach the previous handler.
        defaultHandler=Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        // false hands the crash to the handler saved in init. true shows the message, waits one
        // second for the toast and kills the process.
        if(!handleException(e)){
            if(defaultHandler !=null){
                defaultHandler!!.uncaughtException(t,e)
            }
        }else{
            ToastUtil.show(e.message)
            try {
                Thread.sleep(1000)
            } catch (e1: InterruptedException) {
                e1.printStackTrace()
            }
            Process.killProcess(Process.myPid())
            System.exit(1)
        }
    }

    private fun handleException(b:Throwable?):Boolean{
        if(b==null){
            return false
        }
        // The info and the log are written before the crash goes on to the handler that ends the
        // process; the toast shows off the crashing thread, where the Looper lets it show
        collectDeviceInfo()
        saveCrashLog(b)
        Thread(object :Runnable{
            override fun run() {
                Looper.prepare()
                Toast.makeText(context,"捕获到异常"+b.message,Toast.LENGTH_SHORT).show()
                Looper.loop()
            }

        }).start();
        return false
    }

    private fun collectDeviceInfo(){
        val packageManager=context!!.packageManager
        try {
            val packageInfo=packageManager.getPackageInfo(context!!.packageName,PackageManager.GET_ACTIVITIES)
            if(packageInfo!=null){
                // A null or empty versionName is stored as the literal text null.
                val versionName=if(TextUtils.isEmpty(packageInfo.versionName))"null" else packageInfo.versionName
                val versionCode="${packageInfo.versionCode}"
                deviceInfo["versionName"]=versionName
                deviceInfo["versionCode"]=versionCode
            }
            // Build's public static fields are read reflectively with a null receiver. A field
            // that fails to read is logged and skipped without stopping the rest.
            val fields=Build::class.java.fields
            if(fields.isNotEmpty()){
                for(field in fields){
                    field.isAccessible=true
                    try {
                        deviceInfo[field.name] =field[null].toString()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun saveCrashLog(e: Throwable){
        val sb=StringBuilder()
        // Device info goes first as key=value lines, followed by the stack trace text.
        for ((key,value) in deviceInfo){
            sb.append(key).append("=").append(value).append("\n")
        }
        val writer=StringWriter()
        val printWriter=PrintWriter(writer)
        e.printStackTrace(printWriter)
        var cause=e.cause
        while (cause!=null){
            cause.printStackTrace(printWriter)
            cause=cause.cause
        }
        printWriter.close()
        val result=writer.toString()
        sb.append(result)
        // The formatted timestamp plus currentTimeMillis keeps each file name distinct, even for
        // two crashes in the same second.
        val fn="crash_"+SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.CHINA).format(Date())+"_"+System.currentTimeMillis()+".log"
        val file=FileUtils.getAppDir(context)
        val path=file.absolutePath
        var fos:FileOutputStream?=null
        try {
            fos=FileOutputStream("$path/$fn")
            // Kotlin's toByteArray without a charset argument encodes as UTF-8.
            val bytes=sb.toString().toByteArray()
            fos.write(bytes)
        } catch (e: Exception) {
            e.printStackTrace()
        }finally {
            try {
                if (fos != null) {
                    fos.close();
                    fos = null;
                }
            } catch (e: IOException) {
                e.printStackTrace();
            }
        }
    }
}
