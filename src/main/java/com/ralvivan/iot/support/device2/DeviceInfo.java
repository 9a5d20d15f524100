/*
 * Reads device identifiers. The device ID comes from TelephonyManager, the IMEI and MEID come from
 * `getprop` output filtered through `busybox grep` via ShellCommander, and the Wi-Fi MAC comes
 * from WifiManager. The methods are static and independent, share no state, and can be called in
 * any order; the two `getprop` readers parse whatever lines ShellCommander.runDeviceCommand
 * returns.
 */
package com.ralvivan.iot.support.device2;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfo {
    /**
     * 通过TelephonyManager获得设备号
     */
    public static String getDeviceId2(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String str = tm.getDeviceId();
        return str;
    }

    /**
     * 从getprop的输出中读取gsm.phone.imei, 未找到时返回空串
     */
    public static String getImei() {
        List<String> consoleResponse = ShellCommander.runDeviceCommand("getprop | busybox grep \"gsm.phone.imei\"");
        for (String line : consoleResponse) {
            if (line.contains("gsm.phone.imei")) {

                // Takes the first run of 5 to 20 digits in a matching line; the property name
                // itself has no digits, so for "[gsm.phone.imei]: [123456789012345]" the result is
                // "123456789012345". The pattern is recompiled for each matching line.
                Pattern digits = Pattern.compile("[0-9]{5,20}");
                Matcher matcher = digits.matcher(line);
                if (matcher.find()) {
                    return matcher.group(0);
                }
            }
        }
        return "";
    }

    /**
     * 从getprop的输出中读取gsm.phone.meid, 未找到时返回"0"
     */
    public static String getMeid() {
        // The loop never breaks, so when several lines match, the last one wins; "0" is kept when
        // none match.
        String meid = "0";
        List<String> consoleResponse = ShellCommander.runDeviceCommand("getprop | busybox grep \"gsm.phone.meid\"");
        for (String line : consoleResponse) {
            if (line.contains("gsm.phone.meid")) {
                // For "[gsm.phone.meid]: [A1000012345678]" the split gives " [A1000012345678]" at
                // index 1, which trim and bracket removal turn into "A1000012345678"; any text
                // after a second colon is dropped.
                String[] infos = line.split(":");
                String temp = infos[1].trim();
                meid = temp.replace("[", "").replace("]", "");
            }
        }
        return meid;
    }

    /**
     * 获取设备wifi的mac地址(去掉冒号并转为大写), 获取不到时返回默认值
     */
    public static String getMacAddress(Context context) {
        // Fallback value, returned when there is no WifiManager, no connection info, an empty MAC,
        // or any exception.
        String macAddress = "\u200eBC:5F:F4:C8:54:B3";
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = null;
            if (wifiManager != null) {
                wifiInfo = wifiManager.getConnectionInfo();
            }
            if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getMacAddress())) {
                // For example "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF"; Locale.ENGLISH keeps
                // upper-casing independent of the device locale.
                macAddress = wifiInfo.getMacAddress().replace(":", "").toUpperCase(Locale.ENGLISH);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return macAddress;
        }
        return macAddress;
    }
}
