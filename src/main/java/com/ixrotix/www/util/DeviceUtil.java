/*
 * Provides the device id and timestamp sent with signed requests. getMac reads the Wi-Fi MAC
 * address through the application context, and getTime gives whole seconds since the epoch as
 * text.
 */
package com.ixrotix.www.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixrotix.www.application.MyApplication;

/**
 * 设备信息: mac地址与时间戳
 */
public class DeviceUtil {

    private static final String NO_MAC = "02:00:00:00:00:00";

    public static String getMac() {
        WifiManager wifiManager = (WifiManager) MyApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        // Falls back to NO_MAC when the Wi-Fi service, the connection info or the address is
        // missing.
        return mac == null ? NO_MAC : mac;
    }

    /** 当前时间, 自1970年起的秒数 */
    public static String getTime() {
        // Integer division truncates: 12345678 ms gives "12345".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
