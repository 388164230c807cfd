/*
 * Static helpers for device and network queries: screen size class, dp-to-pixel conversion, screen
 * width, app version name, the phone's Wi-Fi IPv4 address as a dotted string, the current Wi-Fi
 * SSID and a ping-based reachability check. getWifiIpString passes the result of getWifiIpAddress
 * to ipToString, and VideoSyncHelper uses that string when it starts the camera SDK.
 */
package com.ralvelix.app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import java.net.URI;

public class NetworkUtils {

    public static boolean isLargeScreen(Context context) {
        // Masks out the size bits and compares them, so large and xlarge layouts both count.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    public static int dimensionToPixels(int unit, float value, Context context) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel; for example,
        // 10.6 px becomes 11.
        return (int) (TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static int dpToPixels(float dpValue, Context context) {
        return dimensionToPixels(TypedValue.COMPLEX_UNIT_DIP, dpValue, context);
    }

    public static int getWifiIpAddress(Context context) {
        if (context == null) return 0;
        WifiManager wifiManager = (WifiManager) context.getSystemService( Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = 0;
        if (wifiInfo != null) {
            ipAddress = wifiInfo.getIpAddress();
        }
        return ipAddress;
    }

    public static String getWifiIpString(Context context) {
        int ip = getWifiIpAddress(context);
        return ipToString(ip);
    }

    private static String ipToString(int ipAddress) {
        String ipStr = (ipAddress & 0xFF) + "."
                + ((ipAddress >>>= 8) & 0xFF) + "."
                + ((ipAddress >>>= 8) & 0xFF) + "."
                + ((ipAddress >>> 8) & 0xFF);
        return ipStr;
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }


    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo info;
        try {
            info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            return info;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // 获取ssid名称
    public static String getWifiSsid(Context context) {
        // On API 27 the name comes from the active network's extra info. API 26 and below, and API
        // 28, read it from WifiManager. All other newer levels, and API 27 with no connected
        // network info, return "unknown".
        if (Build.VERSION.SDK_INT > 26 && Build.VERSION.SDK_INT!=28) {
            if(Build.VERSION.SDK_INT == 27){
                ConnectivityManager connManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                assert connManager != null;
                NetworkInfo info = connManager.getActiveNetworkInfo();
                if (info!=null && info.isConnected() && info.getExtraInfo()!=null) {
                    // The quotes around the SSID are stripped.
                    return info.getExtraInfo().replace("\"","");
                }
            }
            LogUtils.debug("ssid名称->"+"unknown");
            return "unknown";
        }
        WifiManager mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        assert mWifiManager != null;
        WifiInfo info = mWifiManager.getConnectionInfo();

        // Below API 19 the raw SSID is returned, with any quotes kept.
        if (Build.VERSION.SDK_INT < 19) {
            return info.getSSID();
        }
        return info.getSSID().replace("\"", "");
    }
    //通过ping判断网络是否可用
    public static boolean isOnline(){
        Runtime runtime = Runtime.getRuntime();
        try {
            // Blocks until three pings finish, so keep it off the UI thread; exit code 0 means
            // reachable.
            // The JVM property update.server points the check at that server's host (README).
            String server = System.getProperty("update.server");
            Process ipProcess = runtime.exec("ping -c 3 " + (server == null ? "www.baidu.com" : URI.create(server).getHost()));
            int exitValue = ipProcess.waitFor();
            return (exitValue == 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failure to start ping, or an interrupted wait, counts as offline.
        return false;
    }
}
