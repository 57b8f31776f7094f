package com.ml.cloudeye.utils;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's Wi-Fi as the set-up screens read it: the current network, the scan and its results.
 * newInstance must run before the other calls.
 */
public class WifiAutoConnectManager {
    private static WifiManager sWifiManager;

    public enum WifiCipherType {
        WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS
    }

    public static void newInstance(WifiManager wifiManager) {
        sWifiManager = wifiManager;
    }

    /** The SSID of the current connection without its quotes; "" when there is none. */
    public static String getSSID() {
        WifiInfo info = sWifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** The cipher of the scanned network with this SSID; NOPASS when it is open or not seen. */
    public static WifiCipherType getCipherType(String ssid) {
        for (ScanResult result : getScanResults()) {
            if (result.SSID != null && result.SSID.equals(ssid)) {
                String caps = result.capabilities == null ? "" : result.capabilities;
                if (caps.contains("WEP")) {
                    return WifiCipherType.WIFICIPHER_WEP;
                }
                if (caps.contains("WPA") || caps.contains("RSN") || caps.contains("PSK") || caps.contains("SAE")) {
                    return WifiCipherType.WIFICIPHER_WPA;
                }
                return WifiCipherType.WIFICIPHER_NOPASS;
            }
        }
        return WifiCipherType.WIFICIPHER_NOPASS;
    }

    /** The latest scan results, never null. */
    public static List<ScanResult> getScanResults() {
        List<ScanResult> results = sWifiManager.getScanResults();
        return results == null ? new ArrayList<ScanResult>() : results;
    }

    /** Starts a scan; its results come with WifiManager.SCAN_RESULTS_AVAILABLE_ACTION. */
    public static boolean startStan() {
        return sWifiManager.startScan();
    }

    public static int getSignalNumsLevel(int rssi, int levels) {
        return WifiManager.calculateSignalLevel(rssi, levels);
    }
}
