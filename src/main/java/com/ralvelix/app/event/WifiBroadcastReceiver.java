/*
 * Listens for Wi-Fi system broadcasts and turns certain losses of the device link into bus events
 * that tell the UI to refresh. It acts when the network disconnects, when it starts connecting to
 * an SSID that lacks the device name prefix, or when Wi-Fi is switched off. If the foreground
 * screen is FirmwareActivity, only the file-list event is posted. Otherwise the format event is
 * posted at once and the file-list event follows 100 ms later on the main handler.
 */
package com.ralvelix.app.event;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import com.ralvelix.app.Modul.HomeActivity;
import com.ralvelix.app.Modul.setting.FirmwareActivity;
import com.ralvelix.app.config.AppConfig;
import com.ralvelix.app.util.ActivityStack;
import com.ralvelix.app.util.LogUtils;
import com.ralvelix.app.util.MainHandler;
import com.ralvelix.app.util.NetworkUtils;

public class WifiBroadcastReceiver extends BroadcastReceiver {

    /**
     * Uses ActivityStack to decide which events to send, so the result depends on whichever
     * activity is current at the moment the broadcast arrives.
     */
    private void sendWifiStateEvent(Context context) {
        LogUtils.debug("00000000000000000");
        Activity activity = ActivityStack.getInstance().currentActivity();
        if(activity instanceof FirmwareActivity){
            LogUtils.debug("11111111111111111111");
            EventBusHelper.INSTANCE.post(new BusEvent(AppConfig.INSTANCE.getFileListCode(), 0));
            return;
        }
        // This branch only logs. Both HomeActivity and other screens continue to the same two
        // posts below.
        if(!(activity instanceof HomeActivity)){
            LogUtils.debug("22222222222222222222");
        }
        EventBusHelper.INSTANCE.post(new BusEvent(AppConfig.INSTANCE.getFormatCode(), 0));
        // The delay ensures that the file-list event reaches subscribers after the format event.
        MainHandler.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtils.debug("3333333333333333333");
                EventBusHelper.INSTANCE.post(new BusEvent(AppConfig.INSTANCE.getFileListCode(), 0));
            }
        },100);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.debug("wifi监控");
        // For this action the network state arrives as a NetworkInfo extra, which is cast directly
        // below.
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            LogUtils.debug("网络状态改变");
            Parcelable parcelableExtra = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
            NetworkInfo.State state = networkInfo.getState();
            if (state.equals(NetworkInfo.State.DISCONNECTED)) {
                LogUtils.debug("wifi网络连接断开 ");
                sendWifiStateEvent(context);
            }
            // DISCONNECTED and CONNECTING are checked independently, but a single state can match
            // only one of them.
            if (state.equals(NetworkInfo.State.CONNECTING)) {
                LogUtils.debug("连接到wifi网络");
                // Both sides are upper-cased, so the prefix match ignores case. For example,
                // prefix "ab" and SSID "AB-7" match and no event is sent, while any other SSID
                // triggers the events.
                if(!NetworkUtils.getWifiSsid(context).toUpperCase().startsWith(AppConfig.INSTANCE.getDeviceNamePrefix().toUpperCase())){
                    sendWifiStateEvent(context);
                }
            }
        } else if (intent.getAction().equals(
                WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // A missing extra defaults to WIFI_STATE_DISABLED, so such an intent is treated as
            // Wi-Fi being switched off and the events are sent.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_DISABLED);
            // Only the disabled state is acted on. Enabling and the transitional states are
            // ignored.
            switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLED:
                    LogUtils.debug("系统关闭wifi");
                    sendWifiStateEvent(context);
                    break;
            }
        }
    }
}
